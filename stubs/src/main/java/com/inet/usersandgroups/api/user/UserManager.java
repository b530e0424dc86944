// Stand-in of the host program's UserManager (the host is not available; see README.md): the in-memory store of
// the user accounts.
package com.inet.usersandgroups.api.user;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;

import com.inet.id.GUID;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.search.SearchResult;
import com.inet.search.SearchTag;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchID;
import com.inet.search.index.IndexSearchEngine;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.user.search.SearchTagActive;
import com.inet.usersandgroups.user.search.SearchTagLocked;

/**
 * Holds the accounts, their search engine, the current account of each thread and the listeners of changes. Nothing is
 * persisted.
 */
public class UserManager {

    /** the id the host's own work runs as; it holds every permission and is no account of the store */
    public static final GUID PRIVILEGED_ACCOUNT_ID = new GUID( "privilegedaccount" );

    private static final UserManager INSTANCE = new UserManager();

    private final Map<GUID, UserAccount> accounts = new LinkedHashMap<>();

    private final ThreadLocal<GUID> current = new ThreadLocal<>();

    private final List<UserEventAdapter> listeners = new CopyOnWriteArrayList<>();

    private final IndexSearchEngine<GUID> searchEngine;

    private UserManager() {
        List<SearchTag> tags = new ArrayList<>();
        tags.add( new SearchTag( "useraccountid", false, false ) );
        tags.add( new SearchTag( "useraccounttype", true, false ) );
        tags.add( new SearchTagActive() );
        tags.add( new SearchTagLocked() );
        tags.add( new SearchTag( "displayname", true, true ) );
        tags.add( new SearchTag( "login", true, true ) );
        for( UserField<?> field : List.of( UsersAndGroups.FIELD_FIRSTNAME, UsersAndGroups.FIELD_LASTNAME, UsersAndGroups.FIELD_EMAIL ) ) {
            tags.add( new SearchTag( field.getKey(), true, field.isTextSearchField() ) );
        }
        searchEngine = new IndexSearchEngine<>( tags, this::accountIDs, this::index );
    }

    public static UserManager getInstance() {
        return INSTANCE;
    }

    /**
     * @return the same store as getInstance
     */
    public static UserManager getRecoveryEnabledInstance() {
        return INSTANCE;
    }

    private synchronized List<GUID> accountIDs() {
        return new ArrayList<>( accounts.keySet() );
    }

    private IndexSearchEngine.IndexEntry index( GUID id ) {
        UserAccount account = getUserAccount( id );
        if( account == null ) {
            return null;
        }
        String email = account.getValue( UsersAndGroups.FIELD_EMAIL );
        IndexSearchEngine.IndexEntry entry = new IndexSearchEngine.IndexEntry( account.getDisplayName(), email );
        entry.add( "useraccountid", id.toString() );
        entry.add( "useraccounttype", account.getAccountType().name() );
        entry.add( "active", SearchTagActive.valueAsString( account.isActive() ) );
        entry.add( "locked", String.valueOf( SearchTagLocked.valueAsInt( account.getValue( UsersAndGroups.FIELD_BLOCKINGNOTICE ) != null ) ) );
        entry.add( "displayname", account.getDisplayName() );
        for( LoginSettings login : account.logins() ) {
            entry.add( "login", login.getLoginID() );
        }
        for( UserField<?> field : List.of( UsersAndGroups.FIELD_FIRSTNAME, UsersAndGroups.FIELD_LASTNAME, UsersAndGroups.FIELD_EMAIL ) ) {
            Object value = account.getValue( field );
            entry.add( field.getKey(), value == null ? null : value.toString() );
        }
        return entry;
    }

    /**
     * Host-internal: the host's sign-in sets the account of each request.
     * @param id the account the current thread works for; null when nobody is signed in
     */
    public void setCurrentUserAccountID( GUID id ) {
        if( id == null ) {
            current.remove();
        } else {
            current.set( id );
        }
    }

    /**
     * @return the id of the account the current thread works for, null if nobody is signed in
     */
    public GUID getCurrentUserAccountID() {
        return current.get();
    }

    /**
     * @return the account the current thread works for, null if nobody is signed in or it is no account of the store
     */
    public UserAccount getCurrentUserAccount() {
        return getUserAccount( current.get() );
    }

    /**
     * @param id an account id, may be null
     * @return the account, null if there is none of this id
     */
    public synchronized UserAccount getUserAccount( GUID id ) {
        return id == null ? null : accounts.get( id );
    }

    /**
     * @param id an account id
     * @return the account if the current account may see it (its own, or with the users and groups manager
     *         permission); else null
     */
    public UserAccount getUserAccountAsUser( GUID id ) {
        if( id != null && ( id.equals( getCurrentUserAccountID() ) || SystemPermissionChecker.checkAccess( UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER ) ) ) {
            return getUserAccount( id );
        }
        return null;
    }

    /**
     * @return the ids of all accounts at the time of the call
     */
    public Iterator<GUID> getIteratorOverUserAccountIDs() {
        return accountIDs().iterator();
    }

    /**
     * @return the number of active accounts
     */
    public synchronized int getActiveIndexCount() {
        int count = 0;
        for( UserAccount account : accounts.values() ) {
            if( account.isActive() ) {
                count++;
            }
        }
        return count;
    }

    /**
     * @param key a field key
     * @return the user field of the host or of a plug-in with this key; null if none
     */
    public UserField<?> getField( String key ) {
        return UsersAndGroups.getFieldByKey( key );
    }

    public IndexSearchEngine<GUID> getSearchEngine() {
        return searchEngine;
    }

    /**
     * @param searchText a search text, see TextSearchCommandBuilder
     * @param conditions further conditions every hit must match
     * @param sortTags tag keys to order by before the display name
     * @param maxCount the most hits
     * @param searchID names the search
     * @return the matching accounts
     */
    public SearchResult<GUID> search( String searchText, List<? extends SearchCondition> conditions, List<String> sortTags, int maxCount, SearchID searchID ) {
        return searchEngine.search( searchText, conditions, sortTags, maxCount, searchID, null, null );
    }

    /**
     * Like search, but finds only what the current account may see: every account with the users and groups
     * manager permission, else only its own.
     */
    public SearchResult<GUID> searchAsUser( String searchText, List<? extends SearchCondition> conditions, List<String> sortTags, int maxCount, SearchID searchID ) {
        List<SearchCondition> all = new ArrayList<>( conditions );
        if( !SystemPermissionChecker.checkAccess( UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER ) ) {
            GUID currentID = getCurrentUserAccountID();
            all.add( new SearchCondition( "useraccountid", SearchCondition.SearchTermOperator.KeyEquals, currentID == null ? "" : currentID.toString() ) );
        }
        return search( searchText, all, sortTags, maxCount, searchID );
    }

    /**
     * @param loginSource a login source, e.g. "system"
     * @param loginID a login id
     * @return the active account that holds this login, null if none
     */
    public synchronized UserAccount findActiveUserAccount( String loginSource, String loginID ) {
        LoginSettings login = new LoginSettings( loginSource, loginID, null );
        for( UserAccount account : accounts.values() ) {
            if( account.isActive() && account.logins().contains( login ) ) {
                return account;
            }
        }
        return null;
    }

    /**
     * @param id an account id
     * @return the logins of the account that another active account holds as well; they must be removed before
     *         the account can be activated
     */
    public synchronized List<LoginSettings> findConflictingLoginSettings( GUID id ) {
        UserAccount account = requireAccount( id );
        List<LoginSettings> conflicts = new ArrayList<>();
        for( LoginSettings login : account.logins() ) {
            UserAccount holder = findActiveUserAccount( login.getLoginSource(), login.getLoginID() );
            if( holder != null && !holder.getID().equals( id ) ) {
                conflicts.add( login );
            }
        }
        return conflicts;
    }

    /**
     * @param accountType the type
     * @param data the field values
     * @return the new, active account
     */
    public UserAccount createUserAccount( UserAccountType accountType, MutableUserData data ) {
        if( accountType == null ) {
            throw new IllegalArgumentException( "The account type is missing." );
        }
        Map<UserField<?>, Object> values = new LinkedHashMap<>();
        apply( values, data );
        UserAccount account = new UserAccount( GUID.generateNew(), accountType, true, System.currentTimeMillis(), 0, values, List.of(), Set.of() );
        synchronized( this ) {
            accounts.put( account.getID(), account );
        }
        fire( listener -> listener.userAccountCreated( account ) );
        return account;
    }

    /**
     * @param id the account to delete
     * @throws IllegalArgumentException if there is no such account
     */
    public void deleteUserAccount( GUID id ) {
        UserAccount account;
        synchronized( this ) {
            account = requireAccount( id );
            accounts.remove( id );
        }
        fire( listener -> listener.userAccountDeleted( account ) );
    }

    /**
     * @param id the account
     * @param data the values to write; a null value removes one
     */
    public void updateUserData( GUID id, MutableUserData data ) {
        update( id, before -> {
            Map<UserField<?>, Object> values = new LinkedHashMap<>( before.values() );
            apply( values, data );
            return new UserAccount( id, before.getAccountType(), before.isActive(), System.currentTimeMillis(), before.getLastAccess(), values,
                                    before.logins(), before.permissions() );
        } );
    }

    /**
     * @param id the account
     * @param added the logins to add
     * @param removed the logins to remove
     * @throws IllegalArgumentException if an added login is held by another active account
     */
    public void updateLoginSettings( GUID id, List<LoginSettings> added, List<LoginSettings> removed ) {
        update( id, before -> {
            List<LoginSettings> logins = new ArrayList<>( before.logins() );
            logins.removeAll( removed );
            for( LoginSettings login : added ) {
                UserAccount holder = findActiveUserAccount( login.getLoginSource(), login.getLoginID() );
                if( holder != null && !holder.getID().equals( id ) ) {
                    throw new IllegalArgumentException( "The login " + login + " belongs to another user account." );
                }
                if( !logins.contains( login ) ) {
                    logins.add( login );
                }
            }
            return new UserAccount( id, before.getAccountType(), before.isActive(), System.currentTimeMillis(), before.getLastAccess(),
                                    before.values(), logins, before.permissions() );
        } );
    }

    /**
     * @param id the account
     * @param added the permissions to give the account itself
     * @param removed the permissions to take from the account itself
     */
    public void updateUserPermissions( GUID id, Set<Permission> added, Set<Permission> removed ) {
        update( id, before -> {
            Set<Permission> permissions = new HashSet<>( before.permissions() );
            permissions.removeAll( removed );
            permissions.addAll( added );
            return new UserAccount( id, before.getAccountType(), before.isActive(), System.currentTimeMillis(), before.getLastAccess(),
                                    before.values(), before.logins(), permissions );
        } );
    }

    /**
     * Replaces an account by a changed picture and tells the listeners.
     * @param id the account
     * @param change makes the changed picture from the current one
     */
    private void update( GUID id, UnaryOperator<UserAccount> change ) {
        UserAccount before;
        UserAccount after;
        synchronized( this ) {
            before = requireAccount( id );
            after = change.apply( before );
            accounts.put( id, after );
        }
        fire( listener -> listener.userAccountUpdated( before, after ) );
    }

    /**
     * Activates an account again.
     * @param id the account
     * @throws IllegalStateException if another active account holds one of its logins
     */
    public void setUserAccountActive( GUID id ) {
        UserAccount after;
        synchronized( this ) {
            if( !findConflictingLoginSettings( id ).isEmpty() ) {
                throw new IllegalStateException( "Another active user account holds a login of the account " + id + "." );
            }
            after = setActive( id, true );
        }
        if( after != null ) {
            fire( listener -> listener.userAccountReactivated( after ) );
        }
    }

    /**
     * Deactivates an account; it keeps its data but can no longer sign in and holds no permissions.
     * @param id the account
     */
    public void setUserAccountInactive( GUID id ) {
        UserAccount after;
        synchronized( this ) {
            after = setActive( id, false );
        }
        if( after != null ) {
            fire( listener -> listener.userAccountDeactivated( after ) );
        }
    }

    /**
     * Host-internal: the host's sign-in records the time.
     * @param id the account that signed in
     */
    public synchronized void setLastAccess( GUID id ) {
        UserAccount before = requireAccount( id );
        accounts.put( id, new UserAccount( id, before.getAccountType(), before.isActive(), before.getLastModified(), System.currentTimeMillis(),
                                           before.values(), before.logins(), before.permissions() ) );
    }

    /**
     * @return the changed account, null if it had this state already
     */
    private UserAccount setActive( GUID id, boolean active ) {
        UserAccount before = requireAccount( id );
        if( before.isActive() == active ) {
            return null;
        }
        UserAccount after = new UserAccount( id, before.getAccountType(), active, System.currentTimeMillis(), before.getLastAccess(), before.values(),
                                             before.logins(), before.permissions() );
        accounts.put( id, after );
        return after;
    }

    public void registerListener( UserEventAdapter listener ) {
        listeners.add( listener );
    }

    public void unregisterListener( UserEventAdapter listener ) {
        listeners.remove( listener );
    }

    private void fire( Consumer<UserEventAdapter> event ) {
        for( UserEventAdapter listener : listeners ) {
            try {
                event.accept( listener );
            } catch( RuntimeException e ) {
                UsersAndGroups.LOGGER.error( e );
            }
        }
    }

    private static void apply( Map<UserField<?>, Object> values, MutableUserData data ) {
        for( UserField<?> field : data.getIncludedFields() ) {
            Object value = data.get( field );
            if( value == null ) {
                values.remove( field );
            } else {
                values.put( field, value );
            }
        }
    }

    private UserAccount requireAccount( GUID id ) {
        UserAccount account = getUserAccount( id );
        if( account == null ) {
            throw new IllegalArgumentException( "There is no user account with the id " + id + "." );
        }
        return account;
    }
}
