// Stand-in of the host program's UsersAndGroups (the host is not available; see README.md): the constants of the
// users and groups store - its user fields, group types, permissions and the All Users group - and its start.
package com.inet.usersandgroups;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeMap;

import javax.imageio.ImageIO;

import com.inet.classloader.I18nMessages;
import com.inet.field.SelectOption;
import com.inet.http.servlet.ClientLocale;
import com.inet.id.GUID;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionManager;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.groups.GroupType;
import com.inet.usersandgroups.api.groups.GroupTypeDef;
import com.inet.usersandgroups.api.groups.GroupTypeDef.GroupTypeRestrictions;
import com.inet.usersandgroups.api.groups.MemberToTypeCardinality;
import com.inet.usersandgroups.api.groups.MembershipType;
import com.inet.usersandgroups.api.groups.MutableUserGroupData;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.ui.fields.FieldDefinition;
import com.inet.usersandgroups.api.ui.fields.user.CoreUserFieldDefinition;
import com.inet.usersandgroups.api.ui.fields.user.SelectUserFieldDefinition;
import com.inet.usersandgroups.api.ui.fields.user.StringUserFieldDefinition;
import com.inet.usersandgroups.api.ui.fields.user.UserFieldDefinition;
import com.inet.usersandgroups.api.user.UserAccount;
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

    /** the language the user reads the program in, a language code such as "de"; chosen from a list */
    public static final UserField<String> FIELD_LANGUAGE = new UserField<String>( "language" ) {
    };

    public static final UserFieldDefinition<String> FIELD_DEF_FIRSTNAME = new CoreStringFieldDefinition( FIELD_FIRSTNAME, "fieldtype_string", 100 );

    public static final UserFieldDefinition<String> FIELD_DEF_LASTNAME = new CoreStringFieldDefinition( FIELD_LASTNAME, "fieldtype_string", 110 );

    public static final UserFieldDefinition<String> FIELD_DEF_EMAIL = new CoreStringFieldDefinition( FIELD_EMAIL, "fieldtype_string", 120 );

    public static final UserFieldDefinition<String> FIELD_DEF_TELEPHONE = new CoreStringFieldDefinition( FIELD_TELEPHONE, "fieldtype_string", 130 );

    public static final UserFieldDefinition<String> FIELD_DEF_NOTE = new CoreStringFieldDefinition( FIELD_NOTE, "fieldtype_multiline", 140 );

    /** the host's select field of the master data; registered by init */
    public static final UserFieldDefinition<String> FIELD_DEF_LANGUAGE = new LanguageFieldDefinition();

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
     * Host-internal: the start of the store. Registers the host's group types with the plug-in manager (standard
     * groups offer the membership types leader and deputy), creates the All Users group and registers the host's
     * select field FIELD_DEF_LANGUAGE, each once.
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
            Set<MembershipType> roles = new LinkedHashSet<>( List.of( new MembershipType( "leader", MSG ), new MembershipType( "deputy", MSG ) ) );
            spm.register( GroupTypeDef.class, new GroupTypeDef( GROUPTYPE_STANDARD, MSG, 300, roles, new MemberToTypeCardinality( 0, 2 ), 5, true, false ) );
            spm.register( GroupTypeDef.class, new GroupTypeDef( GROUPTYPE_AUTH, MSG, 400, Set.of(), noTypes, 1, false, false ) );
        }
        UserGroupManager groups = UserGroupManager.getInstance();
        if( groups.getGroup( GROUP_ALLUSERS ) == null ) {
            groups.createGroup( GROUP_ALLUSERS, null, "All Users", GROUPTYPE_ALLUSERS, new MutableUserGroupData() );
        }
        DynamicExtensionManager extensions = DynamicExtensionManager.getInstance();
        if( !extensions.get( FieldDefinition.class ).contains( FIELD_DEF_LANGUAGE ) ) {
            extensions.register( FieldDefinition.class, FIELD_DEF_LANGUAGE );
        }
    }

    /**
     * @param key a field key
     * @return the user field of the host or of a plug-in (registered as UserField) with this key; null if none
     */
    @SuppressWarnings( { "unchecked", "rawtypes" } )
    public static UserField<?> getFieldByKey( String key ) {
        List<UserField<?>> fields = new ArrayList<>( List.of( FIELD_FIRSTNAME, FIELD_LASTNAME, FIELD_EMAIL, FIELD_NOTE, FIELD_TELEPHONE,
                                                              FIELD_BLOCKINGNOTICE, FIELD_LANGUAGE ) );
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

    /**
     * A master data field of the host, a core field of the account.
     */
    private static class CoreStringFieldDefinition extends StringUserFieldDefinition implements CoreUserFieldDefinition {

        private CoreStringFieldDefinition( UserField<String> field, String displayType, int priority ) {
            super( field, "user.masterdata", displayType, priority );
        }
    }

    /**
     * The language of the user, chosen from the languages of the locales of the Java runtime, labelled in the
     * client's language. The icon of an option is a plain square in a colour taken from the language code.
     */
    private static class LanguageFieldDefinition extends SelectUserFieldDefinition<String> implements CoreUserFieldDefinition {

        private LanguageFieldDefinition() {
            super( FIELD_LANGUAGE, "user.masterdata", 150, false, false );
        }

        @Override
        protected List<SelectOption> getAllOptions( UserAccount account ) {
            Locale clientLocale = ClientLocale.getThreadLocale();
            TreeMap<String, String> languages = new TreeMap<>();
            for( Locale locale : Locale.getAvailableLocales() ) {
                if( !locale.getLanguage().isEmpty() ) {
                    languages.put( locale.getLanguage(), locale.getDisplayLanguage( clientLocale ) );
                }
            }
            List<SelectOption> options = new ArrayList<>();
            languages.forEach( ( code, label ) -> options.add( new SelectOption( code, label ) ) );
            options.sort( Comparator.comparing( SelectOption::getLabel, String.CASE_INSENSITIVE_ORDER ) );
            return options;
        }

        @Override
        public String convertFromString( String value ) {
            return value == null || value.isEmpty() ? null : value;
        }

        /**
         * @return a data URL of a PNG image of the size; null if the key is no option
         */
        @Override
        public URL getIconUrlForSelectOption( String iconKey, int size ) {
            if( getAllOptions( null ).stream().noneMatch( option -> option.getValue().equals( iconKey ) ) ) {
                return null;
            }
            int pixels = Math.max( 1, Math.min( size, 1024 ) );
            BufferedImage image = new BufferedImage( pixels, pixels, BufferedImage.TYPE_INT_RGB );
            Graphics2D graphics = image.createGraphics();
            graphics.setColor( new Color( Color.HSBtoRGB( ( iconKey.hashCode() & 0xffff ) / 65536f, 0.5f, 0.8f ) ) );
            graphics.fillRect( 0, 0, pixels, pixels );
            graphics.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                ImageIO.write( image, "png", out );
                return new URL( "data:image/png;base64," + Base64.getEncoder().encodeToString( out.toByteArray() ) );
            } catch( IOException e ) {
                throw new UncheckedIOException( e );
            }
        }
    }
}
