/*
 * Runs the user field settings endpoints through the helper Api and checks the settings stored in
 * UserFieldSettingsManager. The first test creates a custom setting with a label, finds it in the
 * list, changes the label and deletes it. The second checks that a user holding both manager
 * permissions is refused, that registered settings can be neither deleted nor created, and the
 * error code of each invalid key or change.
 */
package com.inet.usersandgroupsmanager.server.webapi.annotation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.inet.fieldsettings.api.model.GenericFieldSetting;
import com.inet.fieldsettings.user.UserFieldSettingsManager;
import com.inet.usersandgroups.UsersAndGroups;

/**
 * The user field settings of the web API, /api/usersandgroups/user-fields (UserFieldSettingsEndpoint).
 */
public class UserFieldSettingsEndpointTest {

    /**
     * The settings store, read to confirm what the calls changed.
     */
    private static final UserFieldSettingsManager SETTINGS = UserFieldSettingsManager.getInstance();

    @Test
    public void listCreateChangeDelete() {
        // A setting created through the API is custom and keeps its label property.
        Api.ok( 201, "POST", "user-fields", "{'key':'costcenter','properties':{'label':'Cost center'}}" );
        assertTrue( SETTINGS.getSetting( "costcenter" ).isCustom() );
        assertEquals( "Cost center", SETTINGS.getProperties( "costcenter" ).get( "label" ) );
        // In the listing the key is followed directly by custom set to true.
        assertTrue( Api.ok( 200, "GET", "user-fields", null ).toString().contains( "\"key\":\"costcenter\",\"custom\":true" ) );

        Api.ok( 200, "PATCH", "user-fields/costcenter", "{'properties':{'label':'Cost centre'}}" );
        assertEquals( "Cost centre", SETTINGS.getProperties( "costcenter" ).get( "label" ) );

        Api.ok( 204, "DELETE", "user-fields/costcenter", null );
        assertNull( SETTINGS.getSetting( "costcenter" ) );
    }

    @Test
    public void refusalsAndErrorCodes() {
        // This user holds both manager permissions and is still refused reading and writing.
        Api.user( "manager", UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER_ADMIN, UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER );
        Api.error( 403, "forbidden", "GET", "user-fields", null, "manager" );
        Api.error( 403, "forbidden", "POST", "user-fields", "{'key':'x','properties':{}}", "manager" );

        // The key of the first setting that is not custom; orElseThrow fails the test if there is
        // none.
        String registered = SETTINGS.getSettings().stream().filter( setting -> !setting.isCustom() ).findFirst().map( GenericFieldSetting::getKey ).orElseThrow();
        Api.error( 403, "registered_user_field_delete_forbidden", "DELETE", "user-fields/" + registered, null, "admin" );
        Api.error( 403, "registered_user_field_create_forbidden", "POST", "user-fields", "{'key':'x','custom':false,'properties':{}}", "admin" );
        // Reusing a registered key, or a key with a space, is invalid.
        Api.error( 400, "invalid_user_field_setting", "POST", "user-fields", "{'key':'" + registered + "','properties':{}}", "admin" );
        Api.error( 400, "invalid_user_field_setting", "POST", "user-fields", "{'key':'no spaces','properties':{}}", "admin" );
        // A custom setting created here so that a change of its key can be refused.
        Api.ok( 201, "POST", "user-fields", "{'key':'building','properties':{}}" );
        Api.error( 400, "user_field_key_change_forbidden", "PATCH", "user-fields/building", "{'key':'other'}", "admin" );
        // Deleting a key that does not exist gives 404 not_found.
        Api.error( 404, "not_found", "DELETE", "user-fields/nosuchfield", null, "admin" );
    }
}
