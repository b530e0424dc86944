// Stand-in of the host program's UsersAndGroups (the host is not available; see README.md): the constants of the
// users and groups store - its user fields, group types, permissions and the All Users group - and its start.
package com.inet.usersandgroups;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import com.inet.classloader.I18nMessages;
import com.inet.id.GUID;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionManager;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.groups.GroupType;
import com.inet.usersandgroups.api.groups.GroupTypeDef;
import com.inet.usersandgroups.api.groups.GroupTypeDef.GroupTypeRestrictions;
import com.inet.usersandgroups.api.groups.MemberToTypeCardinality;
import com.inet.usersandgroups.api.groups.MutableUserGroupData;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.ui.fields.user.StringUserFieldDefinition;
import com.inet.usersandgroups.api.ui.fields.user.UserFieldDefinition;
import com.inet.usersandgroups.api.user.fields.FieldEmail;

public class UsersAndGroups {

    /** the messages of the users and groups store */
    public static final I18nMessages MSG = new I18nMessages( "com.inet.usersandgroups.i18n.LanguageResources", UsersAndGroups.class );

    public static final UsersAndGroupsLogger LOGGER = new UsersAndGroupsLogger( "usersandgroups" );

    public static final UserField<String> FIELD_FIRSTNAME = new UserField<String>( "firstname", null, true, false ) {
    };

    public static final UserField<String> FIELD_LASTNAME = new UserField<String>( "lastname", null, true, false ) {
    };

    public static final FieldEmail FIELD_EMAIL = new FieldEmail( "email" );

    public static final UserField<String> FIELD_NOTE = new UserField<String>( "note" ) {
    };

    public static final UserField<String> FIELD_TELEPHONE = new UserField<String>( "telephone" ) {
    };

    /** the reason an account was locked; an account with a value is locked */
    public static final UserField<String> FIELD_BLOCKINGNOTICE = new UserField<String>( "blockingnotice" ) {
    };

    public static final UserFieldDefinition<String> FIELD_DEF_FIRSTNAME = new StringUserFieldDefinition( FIELD_FIRSTNAME, "user.masterdata", "fieldtype_string", 100 );

    public static final UserFieldDefinition<String> FIELD_DEF_LASTNAME = new StringUserFieldDefinition( FIELD_LASTNAME, "user.masterdata", "fieldtype_string", 110 );

    public static final UserFieldDefinition<String> FIELD_DEF_EMAIL = new StringUserFieldDefinition( FIELD_EMAIL, "user.masterdata", "fieldtype_string", 120 );

    public static final UserFieldDefinition<String> FIELD_DEF_TELEPHONE = new StringUserFieldDefinition( FIELD_TELEPHONE, "user.masterdata", "fieldtype_string", 130 );

    public static final UserFieldDefinition<String> FIELD_DEF_NOTE = new StringUserFieldDefinition( FIELD_NOTE, "user.masterdata", "fieldtype_multiline", 140 );

    public static final Permission PERMISSION_USERS_AND_GROUPS_MANAGER = SystemPermissionManager.add( "usersandgroupsmanager", null, "administration", 100,
                                                                                                      false, UsersAndGroups.class );

    public static final Permission PERMISSION_USERS_AND_GROUPS_MANAGER_ADMIN = SystemPermissionManager.add( "usersandgroupsmanager.admin",
                                                                                                            "usersandgroupsmanager", "administration", 110,
                                                                                                            false, UsersAndGroups.class );

    public static final Permission PERMISSION_USERS_AND_GROUPS_MANAGER_CREATEUSERS = SystemPermissionManager.add( "usersandgroupsmanager.createusers",
                                                                                                                  "usersandgroupsmanager", "administration",
                                                                                                                  120, false, UsersAndGroups.class );

    public static final GroupType GROUPTYPE_STANDARD = GroupType.of( "standard" );

    public static final GroupType GROUPTYPE_ADMIN = GroupType.of( "admin" );

    public static final GroupType GROUPTYPE_AUTH = GroupType.of( "authentication" );

    public static final GroupType GROUPTYPE_ALLUSERS = GroupType.of( "allusers" );

    /** the group every user is a member of */
    public static final GUID GROUP_ALLUSERS = new GUID( "allusers" );

    /**
     * Host-internal: the start of the store. Registers the host's group types with the plug-in manager and creates
     * the All Users group, both once.
     * @param spm the plug-in manager
     */
    public static synchronized void init( ServerPluginManager spm ) {
        if( spm.get( GroupTypeDef.class ).stream().noneMatch( definition -> definition.getGroupType() == GROUPTYPE_ALLUSERS ) ) {
            MemberToTypeCardinality noTypes = new MemberToTypeCardinality( 0, 0 );
            spm.register( GroupTypeDef.class, new GroupTypeDef( GROUPTYPE_ALLUSERS, MSG, 100, Set.of(), noTypes, 1, false, true,
                                                                GroupTypeRestrictions.PreventCreation, GroupTypeRestrictions.PreventRemoval,
                                                                GroupTypeRestrictions.PreventRenaming, GroupTypeRestrictions.PreventDeactivation,
                                                                GroupTypeRestrictions.PreventMembershipEditing ) );
            spm.register( GroupTypeDef.class, new GroupTypeDef( GROUPTYPE_ADMIN, MSG, 200, Set.of(), noTypes, 1, false, false,
                                                                GroupTypeRestrictions.PreventPermissionEditing ) );
            spm.register( GroupTypeDef.class, new GroupTypeDef( GROUPTYPE_STANDARD, MSG, 300, Set.of(), noTypes, 5, true, false ) );
            spm.register( GroupTypeDef.class, new GroupTypeDef( GROUPTYPE_AUTH, MSG, 400, Set.of(), noTypes, 1, false, false ) );
        }
        UserGroupManager groups = UserGroupManager.getInstance();
        if( groups.getGroup( GROUP_ALLUSERS ) == null ) {
            groups.createGroup( GROUP_ALLUSERS, null, "All Users", GROUPTYPE_ALLUSERS, new MutableUserGroupData() );
        }
    }

    /**
     * @param key a field key
     * @return the user field of the host or of a plug-in (registered as UserField) with this key; null if none
     */
    @SuppressWarnings( { "unchecked", "rawtypes" } )
    public static UserField<?> getFieldByKey( String key ) {
        List<UserField<?>> fields = new ArrayList<>( List.of( FIELD_FIRSTNAME, FIELD_LASTNAME, FIELD_EMAIL, FIELD_NOTE, FIELD_TELEPHONE,
                                                              FIELD_BLOCKINGNOTICE ) );
        fields.addAll( (List)ServerPluginManager.getInstance().get( UserField.class ) );
        for( UserField<?> field : fields ) {
            if( field.getKey().equals( key ) ) {
                return field;
            }
        }
        return null;
    }

    /**
     * @param group a group
     * @return the display names of the group and its parent groups, from the top, separated by " / "
     */
    public static String getFullGroupDisplayName( UserGroupInfo group ) {
        StringBuilder name = new StringBuilder( group.getDisplayName() );
        UserGroupManager manager = UserGroupManager.getInstance();
        int depth = 0;
        for( UserGroupInfo parent = manager.getGroup( group.getParentID() ); parent != null && depth < 100; parent = manager.getGroup( parent.getParentID() ) ) {
            name.insert( 0, parent.getDisplayName() + " / " );
            depth++;
        }
        return name.toString();
    }
}
