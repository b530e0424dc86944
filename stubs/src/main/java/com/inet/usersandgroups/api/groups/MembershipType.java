// Stand-in of the host program's MembershipType (the host is not available; see README.md): a role a member can
// have in a group of a type that offers roles. Types are equal if their keys are.
package com.inet.usersandgroups.api.groups;

import com.inet.classloader.I18nMessages;

public final class MembershipType {

    private final String key;

    private final I18nMessages msg;

    /**
     * @param key the key, in lower case
     * @param msg the messages that hold the name under "membershiptype.&lt;key&gt;"
     */
    public MembershipType( String key, I18nMessages msg ) {
        this.key = key;
        this.msg = msg;
    }

    public String getKey() {
        return key;
    }

    public String getDisplayName() {
        return msg.getMsg( "membershiptype." + key );
    }

    @Override
    public boolean equals( Object obj ) {
        return obj instanceof MembershipType && ((MembershipType)obj).key.equals( key );
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public String toString() {
        return key;
    }
}
