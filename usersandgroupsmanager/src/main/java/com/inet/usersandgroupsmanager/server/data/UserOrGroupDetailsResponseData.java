package com.inet.usersandgroupsmanager.server.data;

import com.inet.annotations.JsonData;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Details of one user or group sent to the client; every field is optional and stays null or 0
 * until its setter is called.
 */
@JsonData
public class UserOrGroupDetailsResponseData
{
    private String displayName;

    /**
     * Stays 0 when the setter is never called.
     */
    private long lastModified;

    private long lastAccess;

    /**
     * A LinkedHashMap, so the details reach the client in the order they were put in.
     */
    private LinkedHashMap<String, String> additionalDetails;

    private List<FieldGroupDescription> fieldGroups;

    //CHECKSTYLE:OFF
    private Map<String, ArrayList<FieldDescription>> fields;

    //CHECKSTYLE:ON

    private Grouping grouping;

    /**
     * Actions shown in the panel footer, keyed by name.
     */
    private Map<String, String> customActions;

    /**
     * When set, the panel is shown read-only with this message on top.
     */
    private String lockingMessage;

    /**
     * If a user is active or not
     */
    private Boolean activeAccount;

    /**
     * Boolean instead of boolean so null can mean unknown or not applicable, as with
     * activeAccount.
     */
    private Boolean hasAvatar;

    /**
     * Set the grouping.
     *
     * @param grouping the grouping
     */
    public void setGrouping( Grouping grouping )
    {
        this.grouping = grouping;
    }

    /**
     * Set the display name
     *
     * @param displayName the display name
     */
    public void setDisplayName( String displayName )
    {
        this.displayName = displayName;
    }

    /**
     * Set the last modified date.
     *
     * @param lastModified last modified date.
     */
    public void setLastModified( long lastModified )
    {
        this.lastModified = lastModified;
    }

    /**
     * Set last access date
     *
     * @param lastAccess last access date
     */
    public void setLastAccess( long lastAccess )
    {
        this.lastAccess = lastAccess;
    }

    /**
     * @param additionalDetails the details to set
     */
    public void setAdditionalDetails( LinkedHashMap<String, String> additionalDetails )
    {
        this.additionalDetails = additionalDetails;
    }

    /**
     * @param fieldGroups the fieldGroups to set
     */
    public void setFieldGroups( List<FieldGroupDescription> fieldGroups )
    {
        this.fieldGroups = fieldGroups;
    }

    /**
     * @param fields the fields to set
     */
    //CHECKSTYLE:OFF
    public void setFields( Map<String, ArrayList<FieldDescription>> fields )
    {
        this.fields = fields;
    }
    //CHECKSTYLE:ON

    /**
     * Set the lockingMessage, the message is shown on top of the panel and tells the user why the panel can't be
     * changed.
     *
     * @param lockingMessage a description why the panel is locked
     */
    public void setLockingMessage( String lockingMessage )
    {
        this.lockingMessage = lockingMessage;
    }

    /**
     * create custom actions
     *
     * @param customActions custom actions for footer
     */
    public void setCustomActions( Map<String, String> customActions )
    {
        this.customActions = customActions;
    }

    /**
     * Sets the active flag.
     *
     * @param activeAccount whether the account of the user or group is active.
     */
    public void setActiveAccount( Boolean activeAccount )
    {
        this.activeAccount = activeAccount;
    }

    /**
     * Sets the avatar flag.
     *
     * @param hasAvatar whether the hash has a avatar picture.
     */
    public void setHasAvatar( Boolean hasAvatar )
    {
        this.hasAvatar = hasAvatar;
    }
}
