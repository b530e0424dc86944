package com.inet.usersandgroupsmanager.server.data;

import com.inet.annotations.JsonData;
import com.inet.usersandgroups.api.Hash;

import java.util.HashMap;

/**
 * Paging and search request for the users and groups list; filled only by JSON decoding.
 */
@JsonData
public class UsersAndGroupsRequestData
{

    /**
     * Sent back as the response number so the client can tell which request a response belongs to.
     */
    private int requestNumber;

    /**
     * Lets the server skip details the client already holds at the same last modified time; may be
     * null if the client knows nothing yet.
     */
    private HashMap<Hash, Long> knownLastModifieds;

    private String searchTerm;

    private String filter;

    /**
     * Upper bound on how many hashes one response should carry.
     */
    private int targetSize;

    private boolean silentRequest;

    private boolean tagsOnly;

    private boolean memberships;

    private String searchID;

    /**
     * @return a number which enables the client the recognize the response
     */
    public int getRequestNumber()
    {
        return requestNumber;
    }

    /**
     * @return a map from hashes of groups and users to their last modified time as known at the client
     */
    public HashMap<Hash, Long> getKnownLastModifieds()
    {
        return knownLastModifieds;
    }

    /**
     * @return the string to restrict users and groups to those that match the search string
     */
    public String getSearchTerm()
    {
        return searchTerm;
    }

    /**
     * @return the filter
     */
    public String getFilter()
    {
        return filter;
    }

    /**
     * @return the number of hashes to return
     */
    public int getTargetSize()
    {
        return targetSize;
    }

    /**
     * @return <code>true</code> if it is a silent request
     */
    public boolean isSilentRequest()
    {
        return silentRequest;
    }

    /**
     * @return <code>true</code> if only tags are requested
     */
    public boolean isTagsOnly()
    {
        return tagsOnly;
    }

    /**
     * @return <code>true</code> if memberships are requested
     */
    public boolean isMemberships()
    {
        return memberships;
    }

    /**
     * @return the search ID
     */
    public String getSearchID()
    {
        return searchID;
    }

}
