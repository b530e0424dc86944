// Stand-in of the host program's UserAccount (the host is not available; see README.md): an unchangeable picture
// of one user account of the store.
package com.inet.usersandgroups.api.user;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.inet.id.GUID;
import com.inet.permissions.Permission;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.UserField;

/**
 * Type, state, field values, logins and own permissions. The store replaces the picture on every change. Accounts are
 * equal if their ids are.
 */
public final class UserAccount {

    private final GUID id;

    private final UserAccountType accountType;

    private final boolean active;

    private final long lastModified;

    private final long lastAccess;

    private final Map<UserField<?>, Object> values;

    private final List<LoginSettings> logins;

    private final Set<Permission> permissions;

    UserAccount( GUID id, UserAccountType accountType, boolean active, long lastModified, long lastAccess, Map<UserField<?>, Object> values,
                 List<LoginSettings> logins, Set<Permission> permissions ) {
        this.id = id;
        this.accountType = accountType;
        this.active = active;
        this.lastModified = lastModified;
        this.lastAccess = lastAccess;
        this.values = Collections.unmodifiableMap( new LinkedHashMap<>( values ) );
        this.logins = Collections.unmodifiableList( new ArrayList<>( logins ) );
        this.permissions = Collections.unmodifiableSet( new HashSet<>( permissions ) );
    }

    /**
     * Makes an active account that is not in the store.
     * @param id the id
     * @param accountType the type
     * @param lastModified the time of the last change in milliseconds
     * @param lastAccess the time of the last sign-in in milliseconds
     * @param data the field values
     * @param logins the logins
     * @param permissions the own permissions
     * @return the account
     */
    public static UserAccount createForActiveUser( GUID id, UserAccountType accountType, long lastModified, long lastAccess, MutableUserData data,
                                                   List<LoginSettings> logins, Set<Permission> permissions ) {
        Map<UserField<?>, Object> values = new LinkedHashMap<>();
        for( UserField<?> field : data.getIncludedFields() ) {
            if( data.get( field ) != null ) {
                values.put( field, data.get( field ) );
            }
        }
        return new UserAccount( id, accountType, true, lastModified, lastAccess, values, logins, permissions );
    }

    public GUID getID() {
        return id;
    }

    public UserAccountType getAccountType() {
        return accountType;
    }

    /**
     * @return false if the account was deactivated or locked
     */
    public boolean isActive() {
        return active;
    }

    public long getLastModified() {
        return lastModified;
    }

    /**
     * @return the time of the last sign-in in milliseconds, 0 if never
     */
    public long getLastAccess() {
        return lastAccess;
    }

    /**
     * @param field the field, may be null
     * @return the value of the field, its default value if the account has none, null for a null field
     */
    @SuppressWarnings( "unchecked" )
    public <T> T getValue( UserField<T> field ) {
        if( field == null ) {
            return null;
        }
        Object value = values.get( field );
        return value != null ? (T)value : field.getDefaultValue();
    }

    /**
     * @return a new set of the fields the account has a value for
     */
    @SuppressWarnings( "rawtypes" )
    public Set<UserField> getIncludedFields() {
        return new HashSet<>( values.keySet() );
    }

    /**
     * @return a new list of the logins
     */
    public List<LoginSettings> getLoginSettings() {
        return new ArrayList<>( logins );
    }

    /**
     * @return a new set of the account's own permissions; empty if the account is not active
     */
    public Set<Permission> getPermissions() {
        return active ? new HashSet<>( permissions ) : new HashSet<>();
    }

    /**
     * @return a new set of the account's own permissions, also if the account is not active
     */
    public Set<Permission> getPermissionsIncludingInactive() {
        return new HashSet<>( permissions );
    }

    /**
     * @return first and last name; else the first login's name; else the e-mail address; else the id
     */
    public String getDisplayName() {
        String first = getValue( UsersAndGroups.FIELD_FIRSTNAME );
        String last = getValue( UsersAndGroups.FIELD_LASTNAME );
        String name = ( ( first == null ? "" : first.trim() ) + " " + ( last == null ? "" : last.trim() ) ).trim();
        if( !name.isEmpty() ) {
            return name;
        }
        if( !logins.isEmpty() ) {
            return logins.get( 0 ).getDisplayName();
        }
        String email = getValue( UsersAndGroups.FIELD_EMAIL );
        if( email != null && !email.trim().isEmpty() ) {
            return email.trim();
        }
        return id.toString();
    }

    Map<UserField<?>, Object> values() {
        return values;
    }

    List<LoginSettings> logins() {
        return logins;
    }

    Set<Permission> permissions() {
        return permissions;
    }

    @Override
    public boolean equals( Object obj ) {
        return obj instanceof UserAccount && ((UserAccount)obj).id.equals( id );
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
