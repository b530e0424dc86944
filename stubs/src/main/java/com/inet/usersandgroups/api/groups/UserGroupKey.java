// Stand-in of the host program's UserGroupKey (the host is not available; see README.md): the rules for group
// names; a name is unique within its group type.
package com.inet.usersandgroups.api.groups;

public class UserGroupKey {

    /** the longest allowed group name */
    private static final int MAX_LENGTH = 255;

    /**
     * @param name a group name
     * @throws IllegalArgumentException if the name is empty, longer than 255 characters, starts or ends with
     *             white space or holds a control character
     */
    public static void throwIfGroupNameIsInvalid( String name ) {
        if( name == null || name.isEmpty() ) {
            throw new IllegalArgumentException( "The group name is empty." );
        }
        if( name.length() > MAX_LENGTH ) {
            throw new IllegalArgumentException( "The group name is longer than " + MAX_LENGTH + " characters." );
        }
        if( !name.equals( name.strip() ) ) {
            throw new IllegalArgumentException( "The group name starts or ends with white space." );
        }
        for( int i = 0; i < name.length(); i++ ) {
            if( Character.isISOControl( name.charAt( i ) ) ) {
                throw new IllegalArgumentException( "The group name holds a control character." );
            }
        }
    }
}
