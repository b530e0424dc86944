// Stand-in of the host program's GroupTypeDef (the host is not available; see README.md): the definition of a
// kind of group, registered with the plug-in manager.
package com.inet.usersandgroups.api.groups;

import java.net.URL;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.Set;

import com.inet.classloader.I18nMessages;

/**
 * Names, order, membership types, depth of the group tree and the restrictions on what may be done with its groups.
 */
public class GroupTypeDef {

    /**
     * What may not be done with the groups of a type.
     */
    public enum GroupTypeRestrictions {
        /** no group of the type can be created */
        PreventCreation,
        /** no group of the type can be deleted */
        PreventRemoval,
        /** no group of the type can be deactivated */
        PreventDeactivation,
        /** the groups keep their names */
        PreventRenaming,
        /** the members cannot be changed */
        PreventMembershipEditing,
        /** the field values cannot be changed */
        PreventDataEditing,
        /** the permissions cannot be changed */
        PreventPermissionEditing
    }

    private final GroupType groupType;

    private final I18nMessages msg;

    private final int priority;

    private final Set<MembershipType> membershipTypes;

    private final MemberToTypeCardinality cardinality;

    private final int maxTreeLevel;

    private final boolean inheritsMemberships;

    private final boolean systemGroup;

    private final Set<GroupTypeRestrictions> restrictions;

    /**
     * @param groupType the type
     * @param msg the messages with the keys "grouptype.&lt;name&gt;.name", ".description" and ".create"
     * @param priority the position in lists, lower first
     * @param membershipTypes the roles a member can have, in their order
     * @param cardinality how many roles each member must have
     * @param maxTreeLevel the most levels of a tree of groups of the type; 1 for no subgroups
     * @param inheritsMemberships whether a group without own members has the members of its parent group
     * @param systemGroup whether the groups belong to the program, not to the administrator
     * @param restrictions what may not be done with the groups
     */
    public GroupTypeDef( GroupType groupType, I18nMessages msg, int priority, Set<MembershipType> membershipTypes, MemberToTypeCardinality cardinality,
                         int maxTreeLevel, boolean inheritsMemberships, boolean systemGroup, GroupTypeRestrictions... restrictions ) {
        this.groupType = groupType;
        this.msg = msg;
        this.priority = priority;
        this.membershipTypes = Collections.unmodifiableSet( new LinkedHashSet<>( membershipTypes ) );
        this.cardinality = cardinality;
        this.maxTreeLevel = maxTreeLevel;
        this.inheritsMemberships = inheritsMemberships;
        this.systemGroup = systemGroup;
        this.restrictions = restrictions.length == 0 ? EnumSet.noneOf( GroupTypeRestrictions.class ) : EnumSet.of( restrictions[0], restrictions );
    }

    public GroupType getGroupType() {
        return groupType;
    }

    public String getDisplayName() {
        return msg.getMsg( "grouptype." + groupType.getName() + ".name" );
    }

    public String getDescription() {
        return msg.getMsg( "grouptype." + groupType.getName() + ".description" );
    }

    /**
     * @return the label of the action that creates a group of the type
     */
    public String getCreateLabel() {
        return msg.getMsg( "grouptype." + groupType.getName() + ".create" );
    }

    /**
     * @return the position in lists, lower first
     */
    public int getPriority() {
        return priority;
    }

    /**
     * @return the roles a member can have; empty if the type has none
     */
    public Set<MembershipType> getMembershipTypes() {
        return membershipTypes;
    }

    public MemberToTypeCardinality getMemberToTypeCardinality() {
        return cardinality;
    }

    /**
     * @return the most levels of a tree of groups of the type; 1 for no subgroups
     */
    public int getMaxTreeLevel() {
        return maxTreeLevel;
    }

    /**
     * @return whether a group without own members has the members of its parent group
     */
    public boolean inheritsMembershipsFromParent() {
        return inheritsMemberships;
    }

    /**
     * @return whether the groups belong to the program, not to the administrator
     */
    public boolean isSystemGroup() {
        return systemGroup;
    }

    /**
     * @param restriction a restriction
     * @return whether the type has it
     */
    public boolean isRestrictedBy( GroupTypeRestrictions restriction ) {
        return restrictions.contains( restriction );
    }

    /**
     * @param size the wanted size in pixels
     * @return the icon of the type: the 32 pixel one up to size 32, else the 96 pixel one
     */
    public URL getIconURL( int size ) {
        return GroupTypeDef.class.getResource( "grouptype_" + groupType.getName() + ( size <= 32 ? "_32" : "_96" ) + ".png" );
    }
}
