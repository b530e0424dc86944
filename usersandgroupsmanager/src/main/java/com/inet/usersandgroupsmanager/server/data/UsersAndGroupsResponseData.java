package com.inet.usersandgroupsmanager.server.data;

import com.inet.annotations.JsonData;
import com.inet.remote.gui.shared.model.SuggestedEntry;
import com.inet.usersandgroups.api.Hash;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * One page of the users and groups list, matched to its request through responseNumber.
 */
@JsonData
public class UsersAndGroupsResponseData
{

    private int responseNumber;

    /**
     * True when the client may ask for more hashes for the same search.
     */
    private boolean hasMore;

    private boolean limitExceeded;

    /**
     * Order matters: the client shows the hashes in this order, while the maps below are keyed
     * lookups.
     */
    private ArrayList<Hash> orderedList;

    private HashMap<Hash, Long> lastModifieds;

    /**
     * May hold fewer entries than orderedList when the client already knows the current version.
     */
    private HashMap<Hash, Details> details;

    private ArrayList<SuggestedEntry> tags;

    /**
     * @param responseNumber a number that is send with the result.
     * @param hasMore <code>true</code> if there are more hashes available to send for this search
     * @param limitExceeded <code>true</code> if the limit for search results was exceeded
     * @param orderedList the ordered list of hashes
     * @param lastModifieds the lastModified values of the users and groups
     * @param details the details of the users and groups
     * @param tags list with the tags
     */
    public UsersAndGroupsResponseData( int responseNumber, boolean hasMore, boolean limitExceeded,
            ArrayList<Hash> orderedList, HashMap<Hash, Long> lastModifieds, HashMap<Hash, Details> details,
            ArrayList<SuggestedEntry> tags )
    {
        this.responseNumber = responseNumber;
        this.hasMore = hasMore;
        this.limitExceeded = limitExceeded;
        this.orderedList = orderedList;
        this.lastModifieds = lastModifieds;
        this.details = details;
        this.tags = tags;
    }

    /**
     * For JSON
     */
    @SuppressWarnings("unused")
    private UsersAndGroupsResponseData()
    {
    }
}
