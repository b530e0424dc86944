/*
 * Unit-tests UserFilter directly, without a host, by building it from a map of property strings
 * and calling matches and validate. The accounts are made in memory with only a last name and a
 * modification time. Matching covers the text and number operators, an unset filter and the
 * joining of a second condition. Validation is expected to throw one ValidationException whose
 * getErrors list holds every message in a fixed order.
 */
package com.inet.usersandgroupsmanager.server.taskplanner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.inet.id.GUID;
import com.inet.taskplanner.server.api.error.ValidationException;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroupsmanager.UsersAndGroupsManagerServerPlugin;

/**
 * The rules of the user filter that the triggers and the series share.
 */
public class UserFilterTest {

    /**
     * The last name has spaces around it and the modification time is 10; the text and number
     * tests rely on both.
     */
    private static final UserAccount SMITH = account( " Smith ", 10 );

    /**
     * No last name at all, used for the empty and unset cases.
     */
    private static final UserAccount NONAME = account( null, 10 );

    private static UserAccount account( String lastName, long lastModified ) {
        MutableUserData data = new MutableUserData();
        data.put( UsersAndGroups.FIELD_LASTNAME, lastName );
        // Created as an active user, so the "user.active" condition in the join tests is true for
        // these accounts.
        return UserAccount.createForActiveUser( GUID.generateNew(), UserAccountType.Standard, lastModified, 0, data, Collections.emptyList(),
                                                Collections.emptySet() );
    }

    /** @param keysAndValues property keys and values, alternating */
    private static UserFilter filter( String... keysAndValues ) {
        Map<String, String> properties = new HashMap<>();
        // Takes keys and values in pairs; a repeated key keeps its last value.
        for( int i = 0; i < keysAndValues.length; i += 2 ) {
            properties.put( keysAndValues[i], keysAndValues[i + 1] );
        }
        return new UserFilter( properties );
    }

    private static boolean text( String operator, String value, UserAccount account ) {
        // Fixes the field to the last name, so only the operator and the value vary.
        return filter( "userFilterType", "lastname", "userFilterTextOperator", operator, "userFilterTextValue", value ).matches( account );
    }

    @Test
    public void textOperatorsIgnoreCaseAndSurroundingSpaces() {
        // " Smith " equals "SMITH" once spaces are trimmed and case is ignored.
        assertTrue( text( "equals", "SMITH", SMITH ) );
        // The value "smith " is trimmed as well, so notEquals is false.
        assertFalse( text( "notEquals", "smith ", SMITH ) );
        assertTrue( text( "contains", "mit", SMITH ) );
        assertTrue( text( "startsWith", "sm", SMITH ) );
        assertTrue( text( "endsWith", "TH", SMITH ) );
        // "th" is the end of the name, not its start.
        assertFalse( text( "startsWith", "th", SMITH ) );
        // notEmpty and empty ignore the value; a null last name counts as empty.
        assertTrue( text( "notEmpty", "", SMITH ) );
        assertTrue( text( "empty", "", NONAME ) );
        // A null last name equals no value.
        assertFalse( text( "equals", "smith", NONAME ) );
    }

    @Test
    public void numbersCompareAsNumbersAndAnUnsetFilterMatchesAll() {
        // The modification time 10 is greater than 9 as a number, so greater matches and less does
        // not.
        assertTrue( filter( "userFilterType", "user.lastModified", "userFilterDateOperator", "greater", "userFilterDateValue", "9" ).matches( SMITH ) );
        assertFalse( filter( "userFilterType", "user.lastModified", "userFilterDateOperator", "less", "userFilterDateValue", "9" ).matches( SMITH ) );
        // An empty property map matches every account.
        assertTrue( filter().matches( NONAME ) );
        // Type "none" leaves the first condition unset, so the filter matches although a second
        // condition is given.
        assertTrue( filter( "userFilterType", "none", "secondUserFilterMode", "and", "secondUserFilterType", "lastname" ).matches( NONAME ) );
    }

    @Test
    public void secondConditionJoinsWithAndOrOr() {
        // Without an operator the first condition still matches Smith, while the second, active
        // equals false, fails for the active account.
        String[] first = { "userFilterType", "lastname", "userFilterTextValue", "smith", "secondUserFilterType", "user.active", "secondUserFilterBooleanValue",
                           "false" };
        // "none" ignores the second condition (true), "and" gives true and false (false), and "or"
        // gives true or false (true).
        Map<String, Boolean> expected = Map.of( "none", true, "and", false, "or", true );
        expected.forEach( ( mode, result ) -> {
            String[] properties = java.util.Arrays.copyOf( first, first.length + 2 );
            properties[first.length] = "secondUserFilterMode";
            properties[first.length + 1] = mode;
            assertEquals( result, filter( properties ).matches( SMITH ), mode );
        } );
        // Here the first condition fails on "x" and the second holds, so "or" still matches.
        assertTrue( filter( "userFilterType", "lastname", "userFilterTextValue", "x", "secondUserFilterMode", "or", "secondUserFilterType", "user.active",
                            "secondUserFilterBooleanValue", "true" ).matches( SMITH ) );
    }

    @Test
    public void validationReportsEveryFault() throws ValidationException {
        // A second condition with no boolean value passes validation when the first condition is
        // valid.
        filter( "userFilterType", "lastname", "userFilterTextValue", "x", "secondUserFilterMode", "and", "secondUserFilterType", "user.active" ).validate();
        assertErrors( filter( "userFilterType", "nosuchfield" ), msg( "taskplanner.user.filter.validation.unknownField", first(), "nosuchfield" ) );
        // A wrong operator and a value that is not a number are reported together, operator first.
        assertErrors( filter( "userFilterType", "user.lastModified", "userFilterDateOperator", "contains", "userFilterDateValue", "abc" ),
                      msg( "taskplanner.user.filter.validation.operator", first() ),
                      msg( "taskplanner.user.filter.validation.valueType", first(), UserFieldUtils.getFieldLabel( "user.lastModified" ) ) );
        // A value of only spaces counts as missing.
        assertErrors( filter( "userFilterType", "lastname", "userFilterTextValue", " " ), msg( "taskplanner.user.filter.validation.value", first() ) );
        assertErrors( filter( "secondUserFilterMode", "xor" ), msg( "taskplanner.user.filter.validation.secondMode" ) );
        // "or" without a first condition yields two errors: the first condition is required, and
        // the second condition lacks its field.
        assertErrors( filter( "secondUserFilterMode", "or" ), msg( "taskplanner.user.filter.validation.firstRequired" ),
                      msg( "taskplanner.user.filter.validation.fieldRequired", msg( "taskplanner.user.filter.secondCondition" ) ) );
    }

    private static void assertErrors( UserFilter filter, String... expected ) {
        // The errors must match the expected messages exactly and in the same order.
        assertEquals( List.of( expected ), assertThrows( ValidationException.class, filter::validate ).getErrors() );
    }

    private static String first() {
        return msg( "taskplanner.user.filter.firstCondition" );
    }

    private static String msg( String key, Object... args ) {
        return UsersAndGroupsManagerServerPlugin.MSG.getMsg( key, args );
    }
}
