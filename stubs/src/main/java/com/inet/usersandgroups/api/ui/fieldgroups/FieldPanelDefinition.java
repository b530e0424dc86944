// Stand-in of the host program's FieldPanelDefinition (the host is not available; see README.md): a panel of the
// user or group details, shown for one account type or group type, that holds the fields whose group key is the
// panel key.
package com.inet.usersandgroups.api.ui.fieldgroups;

import com.inet.classloader.I18nMessages;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.user.UserAccount;

public abstract class FieldPanelDefinition {

    /** the messages of the host's field and panel definitions */
    protected static final I18nMessages MSG = new I18nMessages( "com.inet.usersandgroups.api.ui.LanguageResources", FieldPanelDefinition.class );

    /** permission level: none needed */
    static final int LEVEL_NONE = 0;

    /** permission level: the permission to create users is needed */
    static final int LEVEL_CREATEUSERS = 2;

    /** permission level: the users and groups administration permission is needed */
    static final int LEVEL_ADMIN = 3;

    private final Type panelType;

    private final String typeKey;

    private final String panelKey;

    private final int priority;

    private final boolean available;

    private final boolean userManagerPermissionRequired;

    /**
     * @param panelType whether the panel is shown for users or groups
     * @param typeKey the name of the account type or group type the panel is shown for
     * @param panelKey the key of the panel; its fields have it as group key
     * @param priority the sort priority, lower first
     * @param available whether the panel is offered at all
     * @param userManagerPermissionRequired whether only users and groups administrators see the panel
     */
    protected FieldPanelDefinition( Type panelType, String typeKey, String panelKey, int priority, boolean available, boolean userManagerPermissionRequired ) {
        this.panelType = panelType;
        this.typeKey = typeKey;
        this.panelKey = panelKey;
        this.priority = priority;
        this.available = available;
        this.userManagerPermissionRequired = userManagerPermissionRequired;
    }

    public Type getPanelType() {
        return panelType;
    }

    /**
     * @return the name of the account type or group type the panel is shown for
     */
    public String getTypeKey() {
        return typeKey;
    }

    public String getPanelKey() {
        return panelKey;
    }

    public int getPriority() {
        return priority;
    }

    /**
     * @return the title of the panel
     */
    public abstract String getDisplayName();

    /**
     * @return the text shown if the panel has no entries, or null
     */
    public abstract String getEmptyHint();

    /**
     * @return the key of the help page of the panel: the panel key
     */
    public String getHelpKey() {
        return panelKey;
    }

    /**
     * @return whether the panel is offered at all
     */
    public boolean isAvailable() {
        return available;
    }

    /**
     * @param account the account shown, null for a group or a new account
     * @return whether the panel is offered for the account: the same as {@link #isAvailable()}
     */
    public boolean isAvailable( UserAccount account ) {
        return isAvailable();
    }

    /**
     * @return whether only users and groups administrators see the panel
     */
    public boolean isUserManagerPermissionRequired() {
        return userManagerPermissionRequired;
    }

    /**
     * @return whether the panel is shown in the short preview of an entry: not by default
     */
    public boolean isVisibleInPreview() {
        return false;
    }

    /**
     * @param ownModification true if users look at their own account
     * @return the permission level needed to see the panel: 0 none, 2 create users, 3 administration. Panels for
     *         administrators need 3; otherwise one's own account needs none and others' need 2.
     */
    public int getRequiredPermissionForViewing( boolean ownModification ) {
        if( userManagerPermissionRequired ) {
            return LEVEL_ADMIN;
        }
        return ownModification ? LEVEL_NONE : LEVEL_CREATEUSERS;
    }

    /**
     * @param ownModification true if users change their own account
     * @return the permission level needed to change the fields of the panel, with the levels of viewing: 3 for a
     *         group panel, since only administrators change groups; else the same as for viewing
     */
    public int getRequiredPermissionForEditing( boolean ownModification ) {
        if( panelType == Type.group ) {
            return LEVEL_ADMIN;
        }
        return getRequiredPermissionForViewing( ownModification );
    }
}
