package com.inet.usersandgroupsmanager.server.data;

import com.inet.annotations.JsonData;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Initial payload for the UI, mapping each grouping to its type description.
 */
@JsonData
public class InitDataResponseData {

    /**
     * The Grouping keys need consistent equals and hashCode, because they are used for lookup in a
     * hash map.
     */
    private HashMap<Grouping, GroupTypeDescription> groupingtypes;

    private ArrayList<FilterDescription> filter;

    private String lastfilter;

    private boolean userDeletionAllowed;

    /**
     * The accessor isAdmin and the field share the same name, so the JSON property name depends on
     * the serializer.
     */
    private boolean isAdmin;

    /**
     * Makes the data available for the ui
     *
     * @param groupingtypes groupings which are managed
     * @param filter filter which are available
     * @param lastfilter filter which was last used
     * @param userDeletionAllowed if the deletion of a user is permitted
     * @param isAdmin all permissions are granted
     */
    public InitDataResponseData( HashMap<Grouping, GroupTypeDescription> groupingtypes,
                                 ArrayList<FilterDescription> filter, String lastfilter,
                                 boolean userDeletionAllowed, boolean isAdmin )
    {
        super();
        this.groupingtypes = groupingtypes;
        this.filter = filter;
        this.lastfilter = lastfilter;
        this.userDeletionAllowed = userDeletionAllowed;
        this.isAdmin = isAdmin;
    }

    /**
     * @return the groupingtypes
     */
    public HashMap<Grouping, GroupTypeDescription> getGroupingtypes()
    {
        return groupingtypes;
    }

    /**
     * @return the filter
     */
    public ArrayList<FilterDescription> getFilter()
    {
        return filter;
    }

    /**
     * @return the lastfilter
     */
    public String getLastfilter()
    {
        return lastfilter;
    }

    /**
     * @return the userDeletionAllowed
     */
    public boolean isUserDeletionAllowed()
    {
        return userDeletionAllowed;
    }

    /**
     * @return the isAdmin
     */
    public boolean isAdmin()
    {
        return isAdmin;
    }

}
