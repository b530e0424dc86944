/*
 * Turns a grouping type into the JSON description the client uses to show it and decide which
 * actions to offer. Three sources are handled: raw values, a base account type, or a group type
 * definition. The last two funnel into the raw-value constructor. For definitions, the create,
 * deactivate and delete flags depend on two things. One is whether the current user holds the
 * manager admin permission; the other is whether the definition restricts that action. So the same
 * definition can produce different flags for different users. Membership types are flattened into
 * descriptions tagged with the group type's name.
 */
package com.inet.usersandgroupsmanager.server.data;

import com.inet.annotations.JsonData;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.GroupTypeDef;
import com.inet.usersandgroups.api.groups.MembershipType;
import com.inet.usersandgroups.api.ui.fields.MembershipTypeDescription;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;
import java.util.Set;

@JsonData
public class GroupTypeDescription {
    private String displayName;

    private String createLabel;

    private String description;

    private boolean creatable;

    private boolean deactivatable;

    private boolean deletable;

    /**
     * Priority orders the types; account types use their enum ordinal, group types their
     * definition's priority.
     */
    private int priority;

    private boolean showDisplayNameInList;

    /**
     * Every constructor ends in the main one, which overwrites this initial list; for account
     * types it becomes null.
     */
    private ArrayList<MembershipTypeDescription> types = new ArrayList<>();

    /**
     * Filled from the definition's member-to-type cardinality via toString; null for account
     * types.
     */
    private String cardinality;

    /**
     * constructor for {@link UsersAndGroups}
     *
     * @param priority the priority
     * @param displayName the display name
     * @param createLabel the creation label
     * @param description the description
     * @param showDisplayNameInList shows in the list
     * @param types all existing types
     * @param cardinality the cardinality to users
     * @param creatable is creatable
     * @param deactivatable is deactivatable
     * @param deletable is deletable
     */
    public GroupTypeDescription( int priority, String displayName, String createLabel, String description,
                                 boolean showDisplayNameInList, ArrayList<MembershipTypeDescription> types,
                                 String cardinality, boolean creatable, boolean deactivatable , boolean deletable)
    {
        this.priority = priority;
        this.displayName = displayName;
        this.createLabel = createLabel;
        this.description = description;
        this.showDisplayNameInList = showDisplayNameInList;
        this.types = types;
        this.cardinality = cardinality;
        this.creatable = creatable;
        this.deactivatable = deactivatable;
        this.deletable = deletable;
    }

    /**
     * constructor for {@link UserAccountType}
     *
     * @param accountType the base level account type to describe
     */
    public GroupTypeDescription(UserAccountType accountType)
    {
        // For account types only Standard is listed with its display name, creatable and
        // deactivatable, while Standard and Guest are deletable. For example, Guest gives false,
        // false, false, true for these four flags. Types and cardinality are left null.
        this(accountType.ordinal(), accountType.getDisplayName(), accountType.getCreateLabel(), accountType.getDescription(),
             accountType == UserAccountType.Standard, null, null, accountType == UserAccountType.Standard,
             accountType == UserAccountType.Standard, accountType == UserAccountType.Standard || accountType == UserAccountType.Guest);
    }

    /**
     * constructor for {@link GroupTypeDef}
     *
     * @param definition the group type definition to describe
     */
    public GroupTypeDescription(GroupTypeDef definition)
    {
        // System groups do not show their display name in the list. The three action flags are
        // computed per call from the current user's permissions, so the result is built for the
        // user active at construction time.
        this(definition.getPriority(), definition.getDisplayName(), definition.getCreateLabel(),definition.getDescription(),
             !definition.isSystemGroup(), getMembershipTypes(definition), definition.getMemberToTypeCardinality().toString(),
             iscreatable(definition), isdeactivatable(definition), isdeletable(definition));
    }

    /**
     * Without the manager admin permission this returns false whatever the definition allows. With
     * it, creation is allowed unless the definition is restricted by PreventCreation.
     */
    private static boolean iscreatable( GroupTypeDef definition )
    {
        if (!SystemPermissionChecker.hasAnyPermission(UserManager.getInstance().getCurrentUserAccount(), new Permission[]{UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER_ADMIN})){
            return false;
        }
        return !definition.isRestrictedBy(GroupTypeDef.GroupTypeRestrictions.PreventCreation);
    }

    /**
     * Same pattern as iscreatable: admin permission first, then the PreventDeactivation
     * restriction.
     */
    private static boolean isdeactivatable( GroupTypeDef definition )
    {
        if (!SystemPermissionChecker.hasAnyPermission(UserManager.getInstance().getCurrentUserAccount(), new Permission[]{UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER_ADMIN})){
            return false;
        }
        return !definition.isRestrictedBy(GroupTypeDef.GroupTypeRestrictions.PreventDeactivation);
    }

    /**
     * Same pattern again, checking the PreventRemoval restriction.
     */
    private static boolean isdeletable( GroupTypeDef definition )
    {
        if (!SystemPermissionChecker.hasAnyPermission(UserManager.getInstance().getCurrentUserAccount(), new Permission[]{UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER_ADMIN})){
            return false;
        }
        return !definition.isRestrictedBy(GroupTypeDef.GroupTypeRestrictions.PreventRemoval);
    }


    /**
     * Builds one description per membership type, in the set's iteration order, each tagged with
     * the group type's name.
     */
    private static ArrayList<MembershipTypeDescription> getMembershipTypes( GroupTypeDef definition )
    {
        ArrayList<MembershipTypeDescription> list = new ArrayList<>();
        Set<MembershipType> membershipTypes = definition.getMembershipTypes();
        for( MembershipType mt : membershipTypes )
        {
            list.add( new MembershipTypeDescription( mt.getKey(), mt.getDisplayName(), definition.getGroupType().getName() ) );
        }
        // A definition with no membership types still yields one entry with empty key and display
        // name. This keeps the list non-empty and carries the group type name.
        if( membershipTypes.isEmpty() )
        {
            list.add( new MembershipTypeDescription( "", "", definition.getGroupType().getName() ) );
        }
        return list;
    }

    /**
     * @return the displayName
     */
    public String getDisplayName()
    {
        return displayName;
    }

    /**
     * @return the description
     */
    public String getDescription()
    {
        return description;
    }

    /**
     * @return the creatable
     */
    public boolean isCreatable()
    {
        return creatable;
    }

    /**
     * @return the deactivatable
     */
    public boolean isDeactivatable()
    {
        return deactivatable;
    }

    /**
     * @return the deletable
     */
    public boolean isDeletable()
    {
        return deletable;
    }

    /**
     * @return show the displayName
     */
    public boolean isShowDisplayNameInList()
    {
        return showDisplayNameInList;
    }

    /**
     * @return the types
     */
    public ArrayList<MembershipTypeDescription> getTypes()
    {
        // Returns null for descriptions built from an account type.
        return types;
    }


}
