/*
 * Answers a client request for the users and groups manager list. It first checks login and
 * permission, then reads two page sources in turn: groups, one page per group type by ascending
 * priority, and then users, one page per account type other than Temp, then locked, then inactive.
 * Rows are taken up to a target size capped at 5000, each contributing page gets a group-key
 * header hash, and details go only to rows whose last-modified stamp the client lacks or has
 * stale. In tags-only mode the same sources add suggested search values instead, and both sources
 * share one search id built from method name, tag mode, session and client search id.
 */
package com.inet.usersandgroupsmanager.server.handler;

import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.remote.gui.shared.model.SuggestedEntry;
import com.inet.search.SearchResult;
import com.inet.search.SearchResultEntry;
import com.inet.search.SearchTag;
import com.inet.search.SuggestedValue;
import com.inet.search.command.OrSearchExpression;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchID;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.Hash;
import com.inet.usersandgroups.api.groups.GroupType;
import com.inet.usersandgroups.api.groups.GroupTypeDef;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.groups.UserGroupTreeUtils;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.ui.fields.values.MemberChild;
import com.inet.usersandgroups.api.ui.fields.values.MemberParent;
import com.inet.usersandgroups.api.ui.filter.UserOrGroupFilter;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;
import com.inet.usersandgroups.api.user.search.HideTempAccountsSuggestedValuesFilter;
import com.inet.usersandgroups.user.search.SearchTagActive;
import com.inet.usersandgroups.user.search.SearchTagLocked;
import com.inet.usersandgroupsmanager.UsersAndGroupsManagerServerPlugin;
import com.inet.usersandgroupsmanager.server.data.Details;
import com.inet.usersandgroupsmanager.server.data.GroupKeyHash;
import com.inet.usersandgroupsmanager.server.data.UsersAndGroupsRequestData;
import com.inet.usersandgroupsmanager.server.data.UsersAndGroupsResponseData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Load users and groups.
 *
 */
public class UsersAndGroupsHandler extends ServiceMethod<UsersAndGroupsRequestData, UsersAndGroupsResponseData> {

    @Override
    public String getMethodName() {
        // The name also starts the search id built in getUsersAndGroups, so changing it changes
        // every search id this handler uses.
        return "usersandgroupsmanager_getusersandgroups";
    }

    @Override
    public short getMethodType() {
        return 1;
    }

    /**
     * Get the data to display (AND).
     * 
     * @param request the HttpServletRequest
     * @param response the HttpServletResponse
     * @param requestData information like, the range of result entries, the data displays and the client state.
     * @return data to display (AND)
     * @throws ClientMessageException if the user is not logged in or has no permission
     */
    public UsersAndGroupsResponseData getUsersAndGroups( HttpServletRequest request,
                                                         HttpServletResponse response,
                                                         UsersAndGroupsRequestData requestData )
            throws ClientMessageException {
        // check access before all other operations
        UserAccount account = UserManager.getInstance().getCurrentUserAccount();
        // A request without a current user account is rejected before any data is read or any user
        // setting is written.
        if( account == null ) {
            throw new ClientMessageException(
                    UsersAndGroupsManagerServerPlugin.MSG.getMsg( "usersandgroupsmanager.notloggedin" ) );
        }
        // Only callers holding the users and groups manager permission get past here; the login
        // check comes first, so an anonymous caller gets the not-logged-in message.
        if( !SystemPermissionChecker.checkAccess( UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER ) ) {
            throw new ClientMessageException(
                    UsersAndGroupsManagerServerPlugin.MSG.getMsg( "usersandgroupsmanager.nopermission" ) );
        }

        // The filter name may be null; it is then stored as the last filter as is, and no filter
        // lookup is made.
        String filterName = requestData.getFilter();
        // The requested size is capped at 5000, e.g. a target of 8000 yields 5000; a negative
        // target leaves size below the starting count of 0, so no source is read at all.
        final int size = Math.min( requestData.getTargetSize(), 5000 );

        // The stored last filter is overwritten on every non-silent request, even when the filter
        // name is null.
        if( !requestData.isSilentRequest() ) {
            // save the last set user filter for not overwriting this when loading by silent requests
            MutableUserData userData = new MutableUserData();
            userData.put( UsersAndGroupsManagerServerPlugin.USERFIELD_USERANDGROUPSLASTFILTER, filterName );
            UserManager.getInstance().updateUserData( account.getID(), userData );
        }

        // Stays null when no name was sent; with a null filter each source searches with the plain
        // search term and without tag restrictions.
        UserOrGroupFilter filter = null;
        if( filterName != null ) {
            // check if we have a filter with that name and apply this
            filter = ServerPluginManager.getInstance().getSingleInstanceByName( UserOrGroupFilter.class, filterName,
                                                                                false );
        }

        // Filled only in tags-only mode; each source skips values that are already listed.
        ArrayList<SuggestedValue> tagValues = new ArrayList<>();
        // Maps hashes to the last-modified stamps the client already holds; may be null, which
        // collectPage treats as knowing nothing, so every row then gets details.
        Map<Hash, Long> knownData = requestData.getKnownLastModifieds();
        String searchTerm = requestData.getSearchTerm();
        // Ordered list sent to the client: for each contributing page a GroupKeyHash header
        // followed by that page's row hashes.
        ArrayList<Hash> resultHashes = new ArrayList<>();
        HashMap<Hash, Long> lastModifieds = new HashMap<>();
        HashMap<Hash, Details> details = new HashMap<>();

        // search id specific to this method, the tag mode and the session
        SearchID searchID = new SearchID( getMethodName() + "_" + requestData.isTagsOnly() + "_"
                                          + request.getSession().getId()
                                          + (requestData.getSearchID() != null ? requestData.getSearchID() : "") );
        // The search id above includes the session id and the optional client search id, so
        // different sessions get different ids. resultCount sums the rows taken from all sources
        // and bounds what the next source may add.
        int resultCount = 0;
        boolean hasNext = false;
        // Groups are read before users, so users only get whatever quota the groups leave.
        ArrayList<EntryIterator> entrySources = new ArrayList<>();
        entrySources.add( new GroupEntryIterator( filter, searchID, searchTerm, requestData.isMemberships() ) );
        entrySources.add( new UserEntryIterator( filter, searchID, searchTerm ) );
        for( EntryIterator iterator : entrySources ) {
            // The test uses >=, so a source is still called once the quota is exactly filled:
            // collectPage then runs with zero rows left and only reports whether that source has
            // anything left, which sets hasNext. In tags-only mode resultCount stays 0, so both
            // sources add suggestions.
            if( size >= resultCount ) {
                if( !requestData.isTagsOnly() ) {
                    // Each source gets only the quota left by earlier sources, e.g. size 100 with
                    // 60 group rows leaves 40 for users.
                    PageResult page = collectPage( iterator, searchTerm, size - resultCount, knownData, resultHashes,
                                                   lastModifieds, details );
                    resultCount += page.getCount();
                    // hasNext stays true once set; one source with leftovers is enough.
                    hasNext |= page.hasMore();
                } else {
                    // In tags-only mode no rows are collected; each source only adds suggestions
                    // for the search term.
                    iterator.addSuggestions( tagValues, searchTerm );
                }
            }
        }
        // A full 5000-row answer that still has more rows is reported as limitReached instead of
        // hasNext. Example: target 6000 gives size 5000; groups fill 5000 with more left, so
        // limitReached is true and hasNext is cleared.
        boolean limitReached = hasNext && resultCount >= 5000;
        if( limitReached ) {
            hasNext = false;
        }

        // Stays empty unless the request is in tags-only mode.
        ArrayList<SuggestedEntry> suggestions = new ArrayList<>();
        if( requestData.isTagsOnly() ) {
            // Suggestions are sorted by the natural order of SuggestedValue before the cap below
            // is applied.
            tagValues.sort( Comparator.naturalOrder() );
            for( SuggestedValue value : tagValues ) {
                suggestions.add( new SuggestedEntry( value ) );
                // Only VALUE-type entries trigger the cap: the loop stops right after adding a
                // VALUE entry once 13 or more are listed, so other types beyond 13 pass through
                // until the next VALUE entry. Example: 12 listed, a tag entry makes 13 and the
                // loop goes on, the next VALUE entry makes 14 and ends it.
                if( value.getType() == SuggestedValue.SuggestedValueType.VALUE
                    && suggestions.size() >= 13 ) {
                    break;
                }
            }
        }
        return new UsersAndGroupsResponseData( requestData.getRequestNumber(), hasNext, limitReached, resultHashes,
                                               lastModifieds, details, suggestions );
    }

    /**
     * Reads pages from one source until size rows are taken or the source runs out, appending to
     * the shared result collections, and returns the number of rows taken and whether more remain.
     * Pages of hierarchical group types are reordered first: by full name path when there is no
     * search term, otherwise by tree order of the matches and their fetched relatives.
     */
    private PageResult collectPage( EntryIterator iterator,
                                    String searchTerm,
                                    int size,
                                    Map<Hash, Long> knownData,
                                    List<Hash> resultHashes,
                                    Map<Hash, Long> lastModifieds,
                                    Map<Hash, Details> details ) {
        // Counter local to this call; size here is the quota left for this source, not the overall
        // target.
        AtomicInteger resultCount = new AtomicInteger( 0 );
        boolean entriesLeft = false;
        while( iterator.hasNext() ) {
            List<SearchResultEntry<GUID>> sources = iterator.next();
            // Row count before this page, used below to tell whether the page was cut short.
            int countBefore = resultCount.get();
            boolean typeAdded = false;
            // hasTreeHierarchy must be asked after next(), because the group source sets it per
            // page from the type it just read.
            if( iterator.hasTreeHierarchy() ) {
                if( searchTerm == null || searchTerm.isEmpty() ) {
                    sources = sortByPath( iterator, sources );
                } else {
                    sources = sortByHierarchy( iterator, sources );
                }
            }
            // Stops mid-page when the quota is reached; with a quota of 0 no row is taken at all.
            for( int i = 0; i < sources.size() && resultCount.get() < size; i++ ) {
                SearchResultEntry<GUID> entry = sources.get( i );
                ResultInfo info = iterator.toResultInfo( entry );
                Hash hash = info.getHash();
                String groupKey = info.getGroupKey();
                // The first row taken from a page adds one header hash carrying that row's hash
                // type and group key, so a page that contributes no rows adds no header.
                if( !typeAdded ) {
                    typeAdded = true;
                    resultHashes.add( new GroupKeyHash( hash.getType(), groupKey ) );
                }
                resultHashes.add( hash );
                // A null map or a hash missing from it counts as unknown to the client.
                Long lastModified = knownData == null ? null : knownData.get( hash );
                // Details are built only for new rows or rows whose stamp differs from the
                // client's, e.g. a known stamp 100 against a current 120; an unchanged row sends
                // only its hash and stamp.
                if( lastModified == null || lastModified.longValue() != info.getLastModified() ) {
                    Details entryDetails =
                                   new Details( entry.getFirstResultLine(), entry.getSecondResultLine(),
                                                info.getLastModified(), groupKey, info.getLevel() );
                    entryDetails.setParents( info.getParents() );
                    entryDetails.setChildren( info.getChildren() );
                    details.put( hash, entryDetails );
                }
                // The stamp is recorded for every listed row, including rows whose details were
                // left out.
                lastModifieds.put( hash, Long.valueOf( info.getLastModified() ) );
                resultCount.incrementAndGet();
            }
            // When the quota is reached, entriesLeft records whether this page had rows not taken.
            // Example: quota 10 with 7 rows taken before and a page of 5: 3 rows are taken, 3 is
            // less than 5, so entriesLeft is true.
            if( resultCount.get() >= size ) {
                entriesLeft = resultCount.get() - countBefore < sources.size();
                break;
            }
        }
        // hasMore means the iterator has further pages or rows left over on a page that was cut
        // short.
        return new PageResult( resultCount.get(), entriesLeft || iterator.hasNext() );
    }

    /**
     * Sort the given Users/group list by name and path of parents
     * 
     * @param iterator the source of the data
     * @param users the users and groups that match the filter
     * @return the users and groups that match the filter sorted by name and path of parents
     */
    private List<SearchResultEntry<GUID>> sortByPath( EntryIterator iterator,
                                                      List<SearchResultEntry<GUID>> users ) {
        // Each entry is keyed to its full path, e.g. group C under B under A gets A/B/C/; a
        // parent's path is a prefix of its descendants' paths, so the case-insensitive sort below
        // puts each group ahead of its descendants.
        Map<SearchResultEntry<GUID>, String> sortedUsers = new HashMap<>();
        for( SearchResultEntry<GUID> entry : users ) {
            sortedUsers.put( entry, buildPath( iterator, entry.getId(), "" ) );
        }
        return sortedUsers.entrySet()
                          .stream()
                          .sorted( Map.Entry.comparingByValue( String.CASE_INSENSITIVE_ORDER ) )
                          .map( Map.Entry::getKey )
                          .collect( Collectors.toList() );
    }

    /**
     * Build the path of the user.
     * 
     * @param iterator the source of the data
     * @param userGuid the userId
     * @param path the current build up path
     * @return the whole path
     */
    private String buildPath( EntryIterator iterator, GUID userGuid, String path ) {
        // Prepends this entry's name to the path built so far, then moves to the parent: for C
        // under B under A this gives C/, then B/C/, then A/B/C/.
        String newPath = iterator.getNameOf( userGuid ) + "/" + path;
        GUID parentId = iterator.getParentId( userGuid );
        // A group that is its own parent ends the recursion here instead of repeating forever.
        if( userGuid.equals( parentId ) ) {
            return newPath;
        }
        // A null parent ends the path; the group source returns null for a null parent ID and for
        // missing or inactive groups.
        if( parentId != null ) {
            newPath = buildPath( iterator, parentId, newPath );
        }
        return newPath;
    }

    /**
     * Sort the given Users/group list by hierarchy.
     * 
     * @param iterator the source of the data
     * @param users the users and groups that match the filter
     * @return the users and groups that match the filter sorted by hierarchy
     */
    private List<SearchResultEntry<GUID>> sortByHierarchy( EntryIterator iterator,
                                                           List<SearchResultEntry<GUID>> users ) {
        // Entries by ID, so tree nodes that are part of the result can be mapped back to their
        // entries.
        Map<GUID, SearchResultEntry<GUID>> entriesMap = new HashMap<>();
        /*
         * childsEntry of null is all top level elements
         * every other GUID is the parentsGUID and each value contains the guids of all children of this parent
         */
        Map<GUID, ArrayList<GUID>> childsMap = new HashMap<>();
        // Each entry is linked under its parent and, through indexChild, along its whole ancestor
        // chain up to the null key, so a match whose ancestors are absent from the result is still
        // reached from the top level.
        for( SearchResultEntry<GUID> entry : users ) {
            entriesMap.put( entry.getId(), entry );
            indexChild( iterator, childsMap, iterator.getParentId( entry.getId() ), entry.getId() );
        }

        // topLevel is null only when no entry was given, which addInOrder treats as nothing to
        // add.
        ArrayList<GUID> topLevel = childsMap.get( null );
        ArrayList<SearchResultEntry<GUID>> sortedEntries = new ArrayList<>();
        // The walk below is depth first from the top level, so each group comes right before its
        // subtree; siblings keep the order in which they were first met in the list.
        addInOrder( entriesMap, childsMap, sortedEntries, topLevel );
        return sortedEntries;
    }

    /**
     * Depth-first pre-order walk: a node is added if it is in the result, then its children are
     * visited; nodes that only link the chain are skipped, but their children are still visited.
     * Example: result C (under B under A) and D (under A), with A and B absent, gives C, D.
     */
    private void addInOrder( Map<GUID, SearchResultEntry<GUID>> entriesMap, Map<GUID, ArrayList<GUID>> childsMap,
                             List<SearchResultEntry<GUID>> sortedEntries, ArrayList<GUID> entries ) {
        if( entries == null ) {
            return;
        }
        for( GUID entry : entries ) {
            SearchResultEntry<GUID> added = entriesMap.get( entry );
            if( added != null ) {
                sortedEntries.add( added );
            }
            addInOrder( entriesMap, childsMap, sortedEntries, childsMap.get( entry ) );
        }
    }

    /**
     * Add element to childsEntry to map with chain to top
     * 
     * @param iterator the source of the data
     * @param childsMap childEntries
     * @param parent parent of the given child
     * @param child child that will be added to all ancestors
     */
    private void indexChild( EntryIterator iterator,
                             Map<GUID, ArrayList<GUID>> childsMap,
                             GUID parent,
                             GUID child ) {
        // The null key gathers the top-level nodes.
        ArrayList<GUID> children = childsMap.get( parent );
        if( children == null ) {
            children = new ArrayList<>();
            childsMap.put( parent, children );
        }
        // Skips a child already listed, which happens when several matches share an ancestor, so
        // that ancestor's subtree is not walked twice.
        if( !children.contains( child ) ) {
            children.add( child );
        }
        // Recurses upward, linking the parent under its own parent, until the chain reaches the
        // null key.
        if( parent != null ) {
            indexChild( iterator, childsMap, iterator.getParentId( parent ), parent );
        }
    }

    @Override
    public Object invoke( HttpServletRequest request, HttpServletResponse response, Object requestData )
            throws IOException {
        // The generic framework call hands over to getUsersAndGroups, casting the request data to
        // its request type.
        return getUsersAndGroups( request, response, (UsersAndGroupsRequestData)requestData );
    }

    /**
     * A source of result pages: each next() runs one search and returns its rows, while the other
     * methods turn rows into ResultInfo, add suggestions and describe the tree. The defaults suit
     * a flat source: no tree, no names and no parents.
     */
    private interface EntryIterator extends Iterator<ArrayList<SearchResultEntry<GUID>>> {

        void addSuggestions( @Nonnull ArrayList<SuggestedValue> tagValues, String filter );

        ResultInfo toResultInfo( SearchResultEntry<GUID> entry );

        default boolean hasTreeHierarchy() {
            return false;
        }

        default String getNameOf( GUID id ) {
            return null;
        }

        default GUID getParentId( GUID id ) {
            return null;
        }
    }

    /**
     * Per-row data that a source produces for collectPage.
     */
    private static class ResultInfo {

        private Hash hash;

        /**
         * Key for the page header: the group type name for groups, and the account type, locked or
         * inactive for users.
         */
        private String groupKey;

        private long lastModified;

        /**
         * Number of active ancestors for groups, 0 for users.
         */
        private int level;

        /**
         * Ancestors, root first; null for users and for groups when memberships were not
         * requested.
         */
        private List<MemberParent> parents;

        /**
         * Full subtree of active child groups; null for users and for groups when memberships were
         * not requested.
         */
        private List<MemberChild> children;

        public ResultInfo( Hash hash,
                           String groupKey,
                           long lastModified,
                           int level,
                           List<MemberParent> parents,
                           List<MemberChild> children ) {
            super();
            this.hash = hash;
            this.groupKey = groupKey;
            this.lastModified = lastModified;
            this.level = level;
            this.parents = parents;
            this.children = children;
        }

        public int getLevel() {
            return level;
        }

        public List<MemberParent> getParents() {
            return parents;
        }

        public List<MemberChild> getChildren() {
            return children;
        }

        public Hash getHash() {
            return hash;
        }

        public String getGroupKey() {
            return groupKey;
        }

        public long getLastModified() {
            return lastModified;
        }

    }

    /**
     * Outcome of one collectPage call: the rows taken and whether the source had rows or pages
     * left.
     */
    private static class PageResult {

        private int count;

        private boolean hasMore;

        public PageResult( int count, boolean hasMore ) {
            super();
            this.count = count;
            this.hasMore = hasMore;
        }

        public boolean hasMore() {
            return hasMore;
        }

        public int getCount() {
            return count;
        }

    }

    /**
     * Pages over group types in ascending priority order, one search per type. For types deeper
     * than one level the page also pulls in the active ancestors and the descendants of the
     * matches.
     */
    private static class GroupEntryIterator implements EntryIterator {

        private UserGroupManager groupManager;

        private UserOrGroupFilter filter;

        private Iterator<GroupTypeDef> groupTypes;

        private SearchID searchId;

        private String searchTerm;

        /**
         * Set by each nextPage call from the type just read, so it describes only the latest page.
         */
        private boolean hierarchical = false;

        /**
         * Lazily built map from parent ID to child group IDs over all groups; built once per
         * iterator and reused across pages.
         */
        private Map<GUID, List<GUID>> childrenByParent;

        /**
         * When true, toResultInfo also fills parents and children for the membership view.
         */
        private boolean includeMembers;

        public GroupEntryIterator( UserOrGroupFilter filter, SearchID searchId, String searchTerm,
                                   boolean includeMembers ) {
            super();
            this.filter = filter;
            this.searchId = searchId;
            this.searchTerm = searchTerm;
            this.includeMembers = includeMembers;
            groupManager = UserGroupManager.getRecoveryEnabledInstance();
            List<GroupTypeDef> groupDefs = ServerPluginManager.getInstance().get( GroupTypeDef.class );
            // Sorted by ascending priority, so a lower priority number comes first, e.g. priority
            // 1 before 5.
            Collections.sort( groupDefs, new Comparator<GroupTypeDef>() {

                public int compareByPriority( GroupTypeDef o1, GroupTypeDef o2 ) {
                    return o1.getPriority() - o2.getPriority();
                }

                /*
                 * (non-Javadoc)
                 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
                 */
                @Override
                public int compare( GroupTypeDef o1, GroupTypeDef o2 ) {
                    return compareByPriority( o1, o2 );
                }

            } );
            // This iterator fixes the sequence of pages; each next() consumes one type.
            groupTypes = groupDefs.iterator();
        }

        /*
         * (non-Javadoc)
         * @see java.util.Iterator#hasNext()
         */
        @Override
        public boolean hasNext() {
            return groupTypes.hasNext();
        }

        /**
         * Search the groups of the next group type.
         * 
         * @return the found groups
         */
        public ArrayList<SearchResultEntry<GUID>> nextPage() {
            GroupTypeDef current = groupTypes.next();
            // Types whose max tree level is above 1 are treated as trees, e.g. level 1 is flat and
            // level 2 or more is hierarchical.
            hierarchical = current.getMaxTreeLevel() > 1;
            SearchResult<GUID> groups;
            Set<GUID> ignoreSet = new HashSet<>();
            ArrayList<SearchCondition> conditions = new ArrayList<>();
            ArrayList<String> resultFields = new ArrayList<>();
            ArrayList<SearchResultEntry<GUID>> entries = new ArrayList<>();
            // Adds rows in arrival order while skipping IDs already taken, so a group found both
            // as a match and as a relative appears once.
            Consumer<List<SearchResultEntry<GUID>>> currentHandler = (toAdd) -> {
                for( SearchResultEntry<GUID> entry : toAdd ) {
                    GUID id = entry.getId();
                    if( ignoreSet.contains( id ) ) {
                        continue;
                    }
                    ignoreSet.add( id );
                    entries.add( entry );
                }
            };
            // Restricts the search to the current group type by name.
            conditions.add( new SearchCondition( "grouptype",
                                                 SearchCondition.SearchTermOperator.Equals,
                                                 current.getGroupType().getName() ) );
            // With a filter, its search prefix is put before the term and its filterEntries gets
            // an iterator over the result entries; either way one search returns at most 10,000
            // groups.
            if( filter != null ) {
                // iterating the search result will filter the result
                groups = groupManager.search( filter.getSearchPrefix() + searchTerm, conditions, resultFields,
                                              10_000, searchId );
                Iterator<SearchResultEntry<GUID>> iter = groups.getEntries().iterator();
                filter.filterEntries( iter, Type.group );
            } else {
                groups = groupManager.search( searchTerm, conditions, resultFields, 10_000, searchId );
            }
            // Direct matches are added first, ahead of any relatives.
            currentHandler.accept( groups.getEntries() );
            // Reads the flag set above for this type.
            if( hasTreeHierarchy() ) {
                // fetch all groups that fulfill the search query
                Set<UserGroupInfo> searchResults = new HashSet<>();
                // Only active matched groups seed the ancestor and descendant lookup; inactive
                // matches were already added to the page above.
                for( SearchResultEntry<GUID> result : groups.getEntries() ) {
                    UserGroupInfo group = groupManager.getGroup( result.getId() );
                    if( group != null && group.isActive() ) {
                        searchResults.add( group );
                    }
                }
                // Maps a set of groups to their active direct parents; groups at the top, or with
                // missing or inactive parents, contribute nothing.
                Function<Set<UserGroupInfo>, Set<UserGroupInfo>> parentFetcher = (children) -> {
                    // fetch all 'parent' groups of given 'children' groups
                    Set<UserGroupInfo> parents = new HashSet<>();
                    for( UserGroupInfo child : children ) {
                        GUID parentID = child.getParentID();
                        if( parentID == null ) {
                            continue;
                        }
                        UserGroupInfo currentParent = groupManager.getGroup( parentID );
                        if( currentParent != null && currentParent.isActive() ) {
                            parents.add( currentParent );
                        }
                    }
                    return parents;
                };
                // fetch all 'parent' groups of each group that matches the search
                Set<GUID> parentIDs = new HashSet<>();
                // Climbs one level per pass until no active parent is left, collecting every
                // ancestor ID. Example: match C under B under A adds B, then A, then stops.
                Set<UserGroupInfo> currentParents = parentFetcher.apply( searchResults );
                while( !currentParents.isEmpty() ) {
                    for( UserGroupInfo currentParent : currentParents ) {
                        parentIDs.add( currentParent.getID() );
                    }
                    currentParents = parentFetcher.apply( currentParents );
                }
                // fetch all 'child' groups of each group that matches the search
                Set<GUID> descendants = new HashSet<>();
                // fetch all groups
                Set<UserGroupInfo> allGroups = groupManager.getAllGroups();
                // collect the IDs of all descendant groups
                for( UserGroupTreeUtils.DescendantGroups results : UserGroupTreeUtils.findDescendantGroups( searchResults, allGroups,
                                                                                        false ) ) {
                    // Collects the IDs that findDescendantGroups reports for the active matches,
                    // taken from the full set of groups.
                    for( UserGroupInfo descendant : results.getDescendantGroups() ) {
                        descendants.add( descendant.getID() );
                    }
                }
                // combine parents and children
                Set<GUID> resultingGroupIDs = new HashSet<>();
                // Ancestors and descendants are merged; overlap with the matches is dropped later
                // by the handler's ID check.
                resultingGroupIDs.addAll( parentIDs );
                resultingGroupIDs.addAll( descendants );
                // add missing groups
                if( !resultingGroupIDs.isEmpty() ) {
                    // The follow-up search asks for as many rows as there are IDs, matching each
                    // ID against the groupname field inside one OR condition.
                    int size = resultingGroupIDs.size();
                    List<SearchCondition> conditionGroups = new ArrayList<>();
                    OrSearchExpression or = new OrSearchExpression();
                    resultingGroupIDs.forEach( (guid) -> {
                        or.add( new SearchCondition( "groupname",
                                                     SearchCondition.SearchTermOperator.Equals, guid.toString() ) );
                    } );
                    conditionGroups.add( or );
                    SearchResult<GUID> parentAndChildren =
                                                         groupManager.search( "", conditionGroups,
                                                                              Collections.emptyList(), size, searchId );
                    // Relatives not yet in the page are appended after the matches; collectPage
                    // then sorts them into the tree.
                    currentHandler.accept( parentAndChildren.getEntries() );
                }
            }
            // May be empty, and collectPage then adds no header for this type.
            return entries;
        }

        /*
         * (non-Javadoc)
         * @see com.inet.usersandgroupsmanager.server.handler.UsersAndGroupsHandler.EntryIterator#hasTreeHierarchy()
         */
        @Override
        public boolean hasTreeHierarchy() {
            return hierarchical;
        }

        /*
         * (non-Javadoc)
         * @see com.inet.usersandgroupsmanager.server.handler.UsersAndGroupsHandler.EntryIterator#getParentId()
         */
        @Override
        public GUID getParentId( GUID id ) {
            // Missing or inactive groups report no parent, which ends path building and tree
            // linking at them.
            UserGroupInfo group = groupManager.getGroup( id );
            if( group == null || !group.isActive() ) {
                return null;
            }
            return group.getParentID();
        }

        /*
         * (non-Javadoc)
         * @see
         * com.inet.usersandgroupsmanager.server.handler.UsersAndGroupsHandler.EntryIterator#addSuggestions(java.util.ArrayList,
         * java.lang.String)
         */
        @Override
        public void addSuggestions( @Nonnull ArrayList<SuggestedValue> tagValues, String filterValue ) {
            // A user filter suppresses group suggestions entirely; a group filter limits them to
            // its supported tags, and without a filter the tag set stays null.
            Set<SearchTag> filtered = null;
            if( filter != null ) {
                if( filter.getFilterType() != Type.group ) {
                    return;
                }
                filtered = filter.getSupportedSearchTags();
            }
            // At most 13 suggestions are requested for the lower-cased input; values already
            // listed are not added again.
            for( SuggestedValue value : groupManager.getSearchEngine()
                                                    .getSuggestedValues(
                                                                         filterValue.toLowerCase(),
                                                                         13,
                                                                         filtered ) ) {
                if( !tagValues.contains( value ) ) {
                    tagValues.add( value );
                }
            }
        }

        /*
         * (non-Javadoc)
         * @see
         * com.inet.usersandgroupsmanager.server.handler.UsersAndGroupsHandler.EntryIterator#toResultInfo(com.inet.search.SearchResultEntry)
         */
        @Override
        public ResultInfo toResultInfo( SearchResultEntry<GUID> entry ) {
            // The group is looked up by ID and used without a null check, so the row must still
            // exist when it is converted.
            GUID groupId = entry.getId();
            UserGroupInfo group = groupManager.getGroup( groupId );
            GroupType type = group.getType();
            // The group type name is the header key, so all rows of one page share it.
            String key = type.getName();

            Hash hash = new Hash( Type.group, groupId );
            List<MemberParent> parents = getParents( group );
            List<MemberChild> children = includeMembers ? getChildren( group ) : null;
            // Level is the number of active ancestors from getParents, e.g. 2 for C under B under
            // A; it is computed even when the parent list itself is not returned.
            int level = parents == null ? 0 : parents.size();
            return new ResultInfo( hash, key, group.getLastModified(), level,
                                   includeMembers ? parents : null, children );
        }

        /**
         * Builds the full subtree of active child groups, recursing through addChildren; a null
         * group or a leaf yields an empty list.
         */
        private List<MemberChild> getChildren( UserGroupInfo group ) {
            ArrayList<MemberChild> children = new ArrayList<>();
            if( group != null ) {
                boolean inheritingMembers = false;
                // Looks up the group's type definition to learn whether child groups inherit
                // memberships; with no matching definition the flag stays false.
                for( GroupTypeDef type : ServerPluginManager.getInstance().get( GroupTypeDef.class ) ) {
                    if( group.getType().equals( type.getGroupType() ) ) {
                        inheritingMembers = type.inheritsMembershipsFromParent();
                    }
                }
                // Built on the first call only, from all groups; inactive children are left out
                // later in addChildren.
                if( childrenByParent == null ) {
                    childrenByParent = new HashMap<>();
                    Set<UserGroupInfo> allGroups = groupManager.getAllGroups();
                    for( UserGroupInfo currentGroup : allGroups ) {
                        GUID parentId = currentGroup.getParentID();
                        if( parentId == null ) {
                            continue;
                        }

                        List<GUID> currentChildren = childrenByParent.get( parentId );
                        if( currentChildren == null ) {
                            currentChildren = new ArrayList<>();
                            childrenByParent.put( parentId, currentChildren );
                        }
                        currentChildren.add( currentGroup.getID() );
                    }
                }
                // Groups without children have no map entry, leaving the list empty.
                List<GUID> childGUIDs = childrenByParent.get( group.getID() );
                if( childGUIDs != null ) {
                    addChildren( children, childGUIDs, inheritingMembers );
                }
            }
            return children;
        }

        private void addChildren( ArrayList<MemberChild> children, List<GUID> childGUIDs,
                                  boolean inheritingMembers ) {
            for( GUID child : childGUIDs ) {
                UserGroupInfo currentChild = groupManager.getGroup( child );
                // Missing or inactive children are left out together with their subtrees.
                if( currentChild != null && currentChild.isActive() ) {
                    MemberChild memberChild = new MemberChild( child, currentChild.getDisplayName() );
                    // The inherit flag is set only for types that inherit memberships, taken from
                    // whether the child has members.
                    if( inheritingMembers ) {
                        memberChild.setInheritMembers( currentChild.hasMembers() );
                    }
                    children.add( memberChild );
                    // Recurses through getChildren to attach the child's own subtree; inheritance
                    // there is judged from the child's own type.
                    memberChild.setChildren( getChildren( currentChild ) );
                }
            }
        }

        private List<MemberParent> getParents( UserGroupInfo group ) {
            ArrayList<MemberParent> parents = new ArrayList<>();
            if( group != null ) {
                GUID parentID = group.getParentID();
                while( parentID != null ) {
                    UserGroupInfo parent = groupManager.getGroup( parentID );
                    if( parent != null && parent.isActive() ) {
                        // Inserting at index 0 puts the root first: C under B under A yields A, B.
                        parents.add( 0, new MemberParent( parent.getID(), parent.getDisplayName() ) );
                        parentID = parent.getParentID();
                    } else {
                        // The walk stops at the first missing or inactive ancestor, so groups
                        // above it are not listed.
                        break;
                    }
                }
            }
            return parents;
        }

        /*
         * (non-Javadoc)
         * @see com.inet.usersandgroupsmanager.server.handler.UsersAndGroupsHandler.EntryIterator#getNameOf()
         */
        @Override
        public String getNameOf( GUID id ) {
            // Name used for path sorting; missing or inactive groups give null.
            UserGroupInfo group = groupManager.getGroup( id );
            if( group == null || !group.isActive() ) {
                return null;
            }
            return group.getName();
        }

        @Override
        public ArrayList<SearchResultEntry<GUID>> next() {
            // Each call runs the full search for the next group type.
            return nextPage();
        }
    }

    /**
     * Pages over users with one search per account type: each type other than Temp for active
     * users, then locked, then inactive accounts.
     */
    private static class UserEntryIterator implements EntryIterator {

        private UserManager userManager;

        private UserOrGroupFilter filter;

        private SearchID searchId;

        private String searchTerm;

        /**
         * Order of pages: the account type names other than Temp in enum order, then locked, then
         * inactive.
         */
        private Iterator<String> accountTypes;

        public UserEntryIterator( UserOrGroupFilter filter, SearchID searchId, String searchTerm ) {
            super();
            this.filter = filter;
            this.searchId = searchId;
            this.searchTerm = searchTerm;
            userManager = UserManager.getRecoveryEnabledInstance();
            // skip temp users
            ArrayList<String> accountTypes = new ArrayList<>();
            for( UserAccountType userAccountType : UserAccountType.values() ) {
                // Temp accounts get no page of their own; the locked and inactive searches also
                // exclude them.
                if( userAccountType != UserAccountType.Temp ) {
                    accountTypes.add( userAccountType.name() );
                }
            }
            accountTypes.add( "locked" );
            accountTypes.add( "inactive" );
            this.accountTypes = accountTypes.iterator();
        }

        /*
         * (non-Javadoc)
         * @see java.util.Iterator#hasNext()
         */
        @Override
        public boolean hasNext() {
            return accountTypes.hasNext();
        }

        /**
         * Search the users of the next account type or state.
         * 
         * @return the found users
         */
        public ArrayList<SearchResultEntry<GUID>> nextPage() {
            SearchResult<GUID> users;
            String accountType = accountTypes.next();
            Set<GUID> ignoreSet = new HashSet<>();
            ArrayList<SearchCondition> conditions = new ArrayList<>();
            ArrayList<String> resultFields = new ArrayList<>();
            ArrayList<SearchResultEntry<GUID>> entries = new ArrayList<>();

            // Inactive page: accounts that are neither active nor locked, and not Temp.
            if( "inactive".equals( accountType ) ) {
                conditions.add( new SearchCondition( "active", SearchCondition.SearchTermOperator.Equals,
                                                     String.valueOf( SearchTagActive.valueAsInt( false ) ) ) );
                conditions.add( new SearchCondition( "locked", SearchCondition.SearchTermOperator.Equals,
                                                     SearchTagLocked.valueAsInt( false ) ) );
                conditions.add( new SearchCondition( "useraccounttype",
                                                     SearchCondition.SearchTermOperator.Unequals, UserAccountType.Temp.name() ) );
            } else if( "locked".equals( accountType ) ) {
                // Locked page: accounts that are not active but locked, and not Temp.
                conditions.add( new SearchCondition( "active", SearchCondition.SearchTermOperator.Equals,
                                                     String.valueOf( SearchTagActive.valueAsInt( false ) ) ) );
                conditions.add( new SearchCondition( "locked", SearchCondition.SearchTermOperator.Equals,
                                                     SearchTagLocked.valueAsInt( true ) ) );
                conditions.add( new SearchCondition( "useraccounttype",
                                                     SearchCondition.SearchTermOperator.Unequals, UserAccountType.Temp.name() ) );
            } else {
                // Account type pages hold only active accounts, so a deactivated account appears
                // only on the locked or inactive page.
                conditions.add( new SearchCondition( "active", SearchCondition.SearchTermOperator.Equals,
                                                     String.valueOf( SearchTagActive.valueAsInt( true ) ) ) );
                conditions.add( new SearchCondition( "useraccounttype",
                                                     SearchCondition.SearchTermOperator.Equals, accountType ) );
            }

            // With a filter its prefix is put before the search term; either way one search
            // returns at most 10,000 users.
            if( filter != null ) {
                // iterating the search result will filter the result
                users = userManager.search( filter.getSearchPrefix() + searchTerm, conditions, resultFields, 10_000,
                                            searchId );
                Iterator<SearchResultEntry<GUID>> iter = users.getEntries().iterator();
                filter.filterEntries( iter, Type.user );
            } else {
                users = userManager.search( searchTerm, conditions, resultFields, 10_000, searchId );
            }
            // Drops repeated IDs within this page only; pages of different account types are not
            // checked against each other.
            for( SearchResultEntry<GUID> result : users.getEntries() ) {
                if( ignoreSet.contains( result.getId() ) ) {
                    continue;
                }
                ignoreSet.add( result.getId() );
                entries.add( result );
            }
            return entries;
        }

        /*
         * (non-Javadoc)
         * @see
         * com.inet.usersandgroupsmanager.server.handler.UsersAndGroupsHandler.EntryIterator#addSuggestions(java.util.ArrayList,
         * java.lang.String)
         */
        @Override
        public void addSuggestions( @Nonnull ArrayList<SuggestedValue> tagValues, String filterValue ) {
            // A group filter suppresses user suggestions; a user filter limits them to its
            // supported tags.
            Set<SearchTag> searchTags = null;
            if( filter != null ) {
                if( filter.getFilterType() != Type.user ) {
                    return;
                }
                searchTags = filter.getSupportedSearchTags();
            }
            // The suggestion filter gets the limit 13 and the tag set; values already listed, e.g.
            // by the group source, are skipped.
            for( SuggestedValue value : userManager.getSearchEngine()
                                                   .getSuggestedValues(
                                                                        filterValue.toLowerCase(),
                                                                        new HideTempAccountsSuggestedValuesFilter(
                                                                                                                   13,
                                                                                                                   searchTags ) ) ) {
                if( !tagValues.contains( value ) ) {
                    tagValues.add( value );
                }
            }
        }

        /*
         * (non-Javadoc)
         * @see
         * com.inet.usersandgroupsmanager.server.handler.UsersAndGroupsHandler.EntryIterator#toResultInfo(com.inet.search.SearchResultEntry)
         */
        @Override
        public ResultInfo toResultInfo( SearchResultEntry<GUID> entry ) {
            GUID userId = entry.getId();
            // The account is used without a null check, so the user must still exist when the row
            // is converted.
            UserAccount account = userManager.getUserAccount( userId );
            String key = account.getAccountType().name();
            // An inactive account gets the key locked when it has a blockingnotice value and
            // inactive otherwise, the same names as the locked and inactive pages.
            if( !account.isActive() ) {
                key = (String)account.getValue( userManager.getField( "blockingnotice" ) ) != null
                                                                                                            ? "locked"
                                                                                                            : "inactive";
            }
            Hash hash = new Hash( Type.user, userId );
            // Users carry level 0 and no parents or children.
            return new ResultInfo( hash, key, account.getLastModified(), 0, null, null );
        }

        /*
         * (non-Javadoc)
         * @see java.util.Iterator#next()
         */
        @Override
        public ArrayList<SearchResultEntry<GUID>> next() {
            return nextPage();
        }

    }
}
