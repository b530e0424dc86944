/*
 * Answers a client request for the users and groups list, or, in tags-only mode, for search
 * suggestions. After a login and permission check, two search sources run in turn, groups first
 * and then users. Each source is an iterator that yields one batch of hits per group type or per
 * account category. collectResults drains those batches into shared output lists until a size
 * budget is spent. Each hit becomes a hash, preceded by one group-key header per batch, and a
 * Details record is added whenever the client's known last-modified stamp differs. Batches of
 * nested group types are reordered into tree or path order before they are emitted.
 */
package com.inet.usersandgroupsmanager.server.handler;

import com.inet.http.ClientMessageException;
import com.inet.http.servlet.ClientLocale;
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
import com.inet.search.command.TokenMatcher;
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

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.text.Collator;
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

/**
 * The handler keeps no fields of its own. All per-request state lives in locals of
 * getUsersAndGroups and in the two source objects it creates for each call.
 */
public class UsersAndGroupsSearchMethod extends ServiceMethod<UsersAndGroupsRequestData, UsersAndGroupsResponseData> {

    /**
     * Source of search results
     */
    private interface SearchSource extends Iterator<ArrayList<SearchResultEntry<GUID>>> {

        /**
         * @param allSuggestions the list to which the suggested values are added
         * @param searchTerm the search string entered by the user
         */
        void addSuggestions( @Nonnull ArrayList<SuggestedValue> allSuggestions, String searchTerm );

        /**
         * @param entry search result entry
         * @return entry of this search source
         */
        EntryInfo createEntry( SearchResultEntry<GUID> entry );

        /**
         * @return true, if {@link #getName(GUID)} and {@link #getParentId(GUID)} return something
         */
        default boolean hasTreeLevels() {
            // Sources without tree levels have their batches emitted in the order the search
            // engine returned them, with no re-sorting in collectResults.
            return false;
        }

        /**
         * Only used if {@link #hasTreeLevels()} is true. Returns the GUID of the parent node.
         *
         * @param guid a guid of an entry
         * @return the guid of the parent.
         */
        default GUID getParentId( GUID guid ) {
            // A null result means no parent. linkParent stores such a child under the null key,
            // which sortByHierarchy then uses as the root of the tree.
            return null;
        }

        /**
         * Only used if {@link #hasTreeLevels()} is true. Returns the name of the node used for sorting.
         *
         * @param guid a guid of an entry
         * @return the name of this entry
         */
        default String getName( GUID guid ) {
            // buildPath joins these names with "/" to form the sort key used by sortByPath when
            // the search term is empty.
            return null;
        }
    }

    /**
     * Holds the per-entry data a source produces, which collectResults copies into the hash list
     * and Details. For groups, level is the number of active ancestors; for users it is 0. Parents
     * and children are null for users, and also for groups unless memberships were requested.
     */
    private static class EntryInfo {
        private Hash hash;

        private String groupKey;

        private long lastModified;

        /**
         * Depth of the entry below its topmost active ancestor. For example, a group under B under
         * A has level 2.
         */
        private int level;

        private List<MemberParent> parents;

        private List<MemberChild> children;

        public EntryInfo( Hash hash, String groupKey, long lastModified, int level, List<MemberParent> parents,
                          List<MemberChild> children ) {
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
     * Reports how many entries one collectResults call added and whether its source still had hits
     * or batches that were not emitted.
     */
    private static class BatchResult {
        private int count;

        private boolean hasMore;

        public BatchResult( int count, boolean hasMore ) {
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
     * A search source for groups
     */
    private static class GroupSearchSource implements SearchSource {
        private UserGroupManager groupManager;

        private UserOrGroupFilter filter;

        /**
         * Consumed one element per batch: each next() searches exactly one group type, in
         * ascending priority order.
         */
        private Iterator<GroupTypeDef> groupTypeDefs;

        private SearchID searchId;

        private String searchTerm;

        /**
         * Overwritten by every searchGroups call, so hasTreeLevels describes only the batch just
         * returned. collectResults relies on this by asking right after next().
         */
        private boolean hierarchical = false;

        /**
         * A parent-id to child-ids map over all groups. It is built lazily on the first
         * collectChildren call and then reused for the rest of this source's lifetime without
         * being rebuilt.
         */
        private Map<GUID, List<GUID>> childrenByParent;

        /**
         * When false, createEntry skips the subtree walk and reports null parents and children,
         * although it still computes the parents to get the level.
         */
        private boolean includeMemberships;

        public GroupSearchSource( UserOrGroupFilter filter, SearchID searchId, String searchTerm,
                           boolean includeMemberships ) {
            this.filter = filter;
            this.searchId = searchId;
            this.searchTerm = searchTerm;
            this.includeMemberships = includeMemberships;
            // Obtained once per source. Every group lookup in the search, tree and entry methods
            // goes through this manager.
            groupManager = UserGroupManager.getRecoveryEnabledInstance();
            List<GroupTypeDef> groupTypeDefList = ServerPluginManager.getInstance().get( GroupTypeDef.class );
            // Orders the group types by ascending priority, so the type with the smallest priority
            // value is searched in the first batch.
            Collections.sort( groupTypeDefList, new Comparator<Object>() {
                public int compareDefs( GroupTypeDef o1, GroupTypeDef o2 ) {
                    return o1.getPriority() - o2.getPriority();
                }

                @Override
                public int compare( Object o1, Object o2 ) {
                    return compareDefs( (GroupTypeDef)o1, (GroupTypeDef)o2 );
                }
            } );
            // The iterator is taken after sorting, so hasNext and searchGroups walk the types in
            // that order.
            this.groupTypeDefs = groupTypeDefList.iterator();
        }

        @Override
        public boolean hasNext() {
            return groupTypeDefs.hasNext();
        }

        /**
         * Runs the search for the next group type and returns its deduplicated hits. For nested
         * types it also returns the related ancestor and descendant groups. Calling it after
         * hasNext has returned false fails on the iterator's next().
         */
        public ArrayList<SearchResultEntry<GUID>> searchGroups() {
            GroupTypeDef groupTypeDef = groupTypeDefs.next();
            // A maximum tree level above 1 means groups of this type can be nested, which turns on
            // the ancestor and descendant expansion below and the tree sorting in collectResults.
            hierarchical = groupTypeDef.getMaxTreeLevel() > 1;

            // Shared by the direct hits and the later related-groups search, so a group that is
            // both a hit and an ancestor appears only once, at its first position.
            HashSet<GUID> seen = new HashSet<>();
            ArrayList<SearchResultEntry<GUID>> allEntries = new ArrayList<>();

            // An empty sort list leaves the order of the hits to the search engine.
            ArrayList<String> sortFields = new ArrayList<>();

            ArrayList<SearchCondition> searchgroupFields = new ArrayList<>();
            // Restricts this batch to groups of the current type only.
            searchgroupFields.add( new SearchCondition( "grouptype",
                    SearchCondition.SearchTermOperator.Equals, groupTypeDef.getGroupType().getName() ) );

            SearchResult searchentries = null;
            // The engine's tags are copied into a new set before removeIf, so dropping the
            // non-suggested tags only changes this local set.
            Set<SearchTag> enabledTags = new HashSet<>( groupManager.getSearchEngine().getTags() );
            enabledTags.removeIf( tag -> !tag.isSuggestedTag() );
            List<TokenMatcher> enabledTokenMatcher = new ArrayList<>();
            List<TokenMatcher> searchEngineTokenMatchers = groupManager.getSearchEngine().getTokenMatcher();
            // A null token-matcher list is treated as an empty one.
            if( searchEngineTokenMatchers != null )
            {
                enabledTokenMatcher.addAll( searchEngineTokenMatchers );
            }
            enabledTokenMatcher.removeIf( token -> !token.isSuggestedTag() );

            if( filter != null )
            {
                // Die Filter-Suchbegriffe kommen vor den Nutzer-Suchbegriff
                String initialSearchTerm = filter.getSearchPrefix() + searchTerm;
                // The filter's prefix goes in front of the user's term, so its conditions combine
                // with what was typed. Each group-type search is capped at 10000 hits.
                searchentries = groupManager.search( initialSearchTerm, searchgroupFields, sortFields, 10000,
                        searchId, enabledTags, enabledTokenMatcher );

                Iterator<SearchResultEntry<GUID>> iterator = searchentries.getEntries().iterator();
                // The filter is handed an iterator over the hit list before the hits are consumed
                // below.
                filter.filterEntries( iterator, Type.group );
            }
            else
            {
                searchentries = groupManager.search( searchTerm, searchgroupFields, sortFields, 10000, searchId,
                        enabledTags, enabledTokenMatcher );
            }

            // Appends hits whose id is not yet in seen, keeping their first-seen order. It is used
            // once for the direct hits and once for the related groups.
            Consumer<List> consumeResultEntries = new Consumer<List>() {
                @Override
                public void accept( List entries ) {
                    for( Object entryObj : entries )
                    {
                        SearchResultEntry<GUID> entry = (SearchResultEntry<GUID>)entryObj;
                        if( seen.contains( entry.getId() ) )
                        {
                            continue;
                        }
                        seen.add( entry.getId() );
                        allEntries.add( entry );
                    }
                }
            };
            consumeResultEntries.accept( searchentries.getEntries() );

            // For nested types, the matching groups alone would leave gaps in the tree. The active
            // ancestors and descendants of each active hit are therefore fetched and appended
            // after the direct hits.
            if( hasTreeLevels() )
            {
                // Only hits that still resolve to an active group start the expansion. Missing or
                // inactive groups add no relatives.
                Set<UserGroupInfo> groups = new HashSet<>();
                for( SearchResultEntry<GUID> entry : (List<SearchResultEntry<GUID>>)searchentries.getEntries() )
                {
                    GUID groupId = entry.getId();
                    UserGroupInfo group = groupManager.getGroup( groupId );
                    if( group != null && group.isActive() )
                    {
                        groups.add( group );
                    }
                }
                // Maps a set of groups to the set of their active parents. A parent that is
                // missing or inactive is dropped, which stops the climb on that branch.
                Function<Set<UserGroupInfo>, Set<UserGroupInfo>> findActiveParents = in -> {
                    Set<UserGroupInfo> groupsParents = new HashSet<>();
                    for( UserGroupInfo userGroupInfo : in )
                    {
                        GUID parentId = userGroupInfo.getParentID();
                        if( parentId != null )
                        {
                            UserGroupInfo parentGroup = groupManager.getGroup( parentId );
                            if( parentGroup != null && parentGroup.isActive() )
                            {
                                groupsParents.add( parentGroup );
                            }
                        }
                    }
                    return groupsParents;
                };
                Set<GUID> parentIds = new HashSet<>();
                Set<UserGroupInfo> groupsParents = findActiveParents.apply( groups );
                // Climbs one level per round until no active parent remains. For a hit C under B
                // under A, the first round yields {B} and the second {A}; the third is empty, so
                // parentIds ends as {B, A}.
                while( !groupsParents.isEmpty() )
                {
                    for( UserGroupInfo userGroupInfo : groupsParents )
                    {
                        parentIds.add( userGroupInfo.getID() );
                    }
                    groupsParents = findActiveParents.apply( groupsParents );
                }

                Set<GUID> childGroupsIds = new HashSet<>();
                // Collects the descendant groups of every active hit from the full group set, so
                // sub-groups of a match are listed even when they do not match the term.
                List<UserGroupTreeUtils.DescendantGroups> hierarchyOfGroupsAllParents = UserGroupTreeUtils
                        .findDescendantGroups( groups, groupManager.getAllGroups(), false );
                for( UserGroupTreeUtils.DescendantGroups entry : hierarchyOfGroupsAllParents )
                {
                    List<UserGroupInfo> descendantGroups = entry.getDescendantGroups();
                    for( UserGroupInfo group : descendantGroups )
                    {
                        childGroupsIds.add( group.getID() );
                    }
                }

                Set<GUID> allGroupsIds = new HashSet<>();
                allGroupsIds.addAll( parentIds );
                allGroupsIds.addAll( childGroupsIds );
                // When there are no related groups, the extra search is skipped and the batch
                // holds the direct hits only.
                if( !allGroupsIds.isEmpty() )
                {
                    // The hit limit equals the number of requested ids, so every related group can
                    // come back in one search.
                    int maxHits = allGroupsIds.size();
                    List search = new ArrayList<>();
                    // Builds one OR expression of "groupname equals id" conditions, so a single
                    // search with an empty term fetches all related groups.
                    OrSearchExpression newRoot = new OrSearchExpression();
                    allGroupsIds.forEach( subGroupId -> newRoot.add( new SearchCondition(
                            "groupname", SearchCondition.SearchTermOperator.Equals,
                            subGroupId.toString() ) ) );
                    search.add( newRoot );
                    SearchResult searchResult = groupManager.search( "", search, Collections.emptyList(), maxHits,
                            searchId );
                    // Ids already added from the direct hits are skipped by the consumer, so the
                    // related groups only fill the gaps.
                    consumeResultEntries.accept( searchResult.getEntries() );
                }
            }

            return allEntries;
        }

        @Override
        public boolean hasTreeLevels() {
            return hierarchical;
        }

        @Override
        public GUID getParentId( GUID guid ) {
            UserGroupInfo group = groupManager.getGroup( guid );
            // Missing or inactive groups report no parent. This ends both buildPath and linkParent
            // at that point, treating the group as a root.
            return group != null && group.isActive() ? group.getParentID() : null;
        }

        @Override
        public void addSuggestions( @Nonnull ArrayList<SuggestedValue> allSuggestions, String searchTerm )
        {
            Set<SearchTag> availableTags = null;
            if( filter != null )
            {
                if( filter.getFilterType() != Type.group )
                {
                    return;
                }
                availableTags = filter.getSupportedSearchTags();
            }
            List<SuggestedValue> result = groupManager.getSearchEngine()
                    .getSuggestedValues( searchTerm.toLowerCase(), 13, availableTags);

            for( SuggestedValue value : result )
            {
                if( !allSuggestions.contains( value ) )
                {
                    allSuggestions.add( value );
                }
            }
        }

        @Override
        public EntryInfo createEntry( SearchResultEntry<GUID> entry ) {
            GUID groupId = entry.getId();
            UserGroupInfo group = groupManager.getGroup( groupId );
            GroupType type = group.getType();

            Hash hash = new Hash( Type.group, groupId );
            List<MemberParent> parents = collectParents( group );
            List<MemberChild> children = includeMemberships ? collectChildren( group ) : null;

            return new EntryInfo( hash, type.getName(), group.getLastModified(),
                    parents == null ? 0 : parents.size(), includeMemberships ? parents : null, children );
        }

        /**
         * Returns the tree of active descendants of a group, each MemberChild carrying its own
         * children. The inherit flag comes from the plugin-provided definition whose type matches
         * the group's type; if several match, the last one wins.
         */
        private List<MemberChild> collectChildren( UserGroupInfo group )
        {
            ArrayList<MemberChild> childGroups = new ArrayList<>();
            if( group != null )
            {
                boolean membershipsInherited = false;
                List<GroupTypeDef> groupTypeDef = ServerPluginManager.getInstance().get( GroupTypeDef.class );
                for( GroupTypeDef typeDef : groupTypeDef )
                {
                    if( group.getType().equals( typeDef.getGroupType() ) )
                    {
                        membershipsInherited = typeDef.inheritsMembershipsFromParent();
                    }
                }
                // Built once from all groups on the first call, so later calls for other groups
                // and recursive calls reuse the same map.
                if( childrenByParent == null )
                {
                    childrenByParent = new HashMap<>();
                    Set<UserGroupInfo> allGroups = groupManager.getAllGroups();
                    for( UserGroupInfo currentGroup : allGroups )
                    {
                        GUID parentID = currentGroup.getParentID();
                        if( parentID != null )
                        {
                            List<GUID> current = childrenByParent.get( parentID );
                            if( current == null )
                            {
                                current = new ArrayList<>();
                                childrenByParent.put( parentID, current );
                            }
                            current.add( currentGroup.getID() );
                        }
                    }
                }
                List<GUID> childIds = childrenByParent.get( group.getID() );
                if( childIds != null )
                {
                    addChildren( childGroups, childIds, membershipsInherited );
                }
            }
            return childGroups;
        }

        /**
         * Adds one MemberChild for each active child and recurses into its children. An inactive
         * or missing child is skipped together with its whole subtree. The inherit-members flag is
         * set only when the group type inherits memberships from its parent.
         */
        private void addChildren( ArrayList<MemberChild> childGroups, List<GUID> childIds, boolean membershipsInherited )
        {
            for( GUID id : childIds )
            {
                UserGroupInfo childGroup = groupManager.getGroup( id );
                if( childGroup != null && childGroup.isActive() )
                {
                    MemberChild memberChild = new MemberChild( id, childGroup.getDisplayName() );
                    if( membershipsInherited )
                    {
                        memberChild.setInheritMembers( childGroup.hasMembers() );
                    }
                    childGroups.add( memberChild );
                    memberChild.setChildren( collectChildren( childGroup ) );
                }
            }
        }

        /**
         * Walks up from the group's parent and inserts each active ancestor at index 0, so the
         * list runs from the topmost ancestor down to the direct parent. For C under B under A,
         * the result is [A, B].
         */
        private List<MemberParent> collectParents( UserGroupInfo group ) {
            ArrayList<MemberParent> parents = new ArrayList<>();
            if( group != null )
            {
                GUID parentID = group.getParentID();
                while( parentID != null )
                {
                    UserGroupInfo parentGroup = groupManager.getGroup( parentID );
                    if( parentGroup != null && parentGroup.isActive() )
                    {
                        parents.add( 0,
                                new MemberParent( parentGroup.getID(), parentGroup.getDisplayName() ) );
                        parentID = parentGroup.getParentID();
                    }
                    else
                    {
                        // a missing or inactive parent ends the chain
                        break;
                    }
                }
            }
            return parents;
        }

        @Override
        public String getName( GUID guid ) {
            UserGroupInfo group = groupManager.getGroup( guid );
            return group != null && group.isActive() ? group.getName() : null;
        }

        @Override
        public ArrayList<SearchResultEntry<GUID>> next() {
            return searchGroups();
        }
    }

    /**
     * A search source for users
     */
    private static class UserSearchSource implements SearchSource {
        private UserManager userManager;

        private UserOrGroupFilter filter;

        private SearchID searchId;

        private String searchTerm;

        /**
         * One name per batch, in this order: every non-Temp account type, then "locked", then
         * "inactive".
         */
        private Iterator<String> typeNames;

        public UserSearchSource( UserOrGroupFilter filter, SearchID searchId, String searchTerm )
        {
            this.filter = filter;
            this.searchId = searchId;
            this.searchTerm = searchTerm;

            userManager = UserManager.getRecoveryEnabledInstance();

            // The account types + locked + inactive
            ArrayList<String> types = new ArrayList<>();
            // Temp accounts are left out of the per-type batches. The two status batches below
            // exclude them explicitly, so Temp accounts are never listed.
            for( UserAccountType type : UserAccountType.values() )
            {
                if( type != UserAccountType.Temp )
                {
                    types.add( type.name() );
                }
            }
            types.add( "locked" );
            types.add( "inactive" );

            typeNames = types.iterator();
        }

        @Override
        public boolean hasNext() {
            return typeNames.hasNext();
        }

        /**
         * Runs the search for the next account category and returns its hits deduplicated by id,
         * in the order the search returned them.
         */
        public ArrayList<SearchResultEntry<GUID>> searchUsers() {
            String typeName = typeNames.next();

            HashSet<GUID> seen = new HashSet<>();
            ArrayList<SearchResultEntry<GUID>> allEntries = new ArrayList<>();

            ArrayList<String> sortFields = new ArrayList<>();

            ArrayList<SearchCondition> userFilter = new ArrayList<>();

            // Chooses the conditions by category. "inactive" means not active, not locked and not
            // Temp; "locked" means not active, locked and not Temp. Any other name means active
            // accounts of exactly that account type, so active users are split by type while
            // inactive ones are split by lock state.
            if( "inactive".equals( typeName ) )
            {
                userFilter.add( new SearchCondition( "active",
                        SearchCondition.SearchTermOperator.Equals, String.valueOf( SearchTagActive.valueAsInt( false ) ) ) );
                userFilter.add( new SearchCondition( "locked",
                        SearchCondition.SearchTermOperator.Equals, SearchTagLocked.valueAsInt( false ) ) );
                userFilter.add( new SearchCondition( "useraccounttype",
                        SearchCondition.SearchTermOperator.Unequals, UserAccountType.Temp.name() ) );
            }
            else if( "locked".equals( typeName ) )
            {
                userFilter.add( new SearchCondition( "active",
                        SearchCondition.SearchTermOperator.Equals, String.valueOf( SearchTagActive.valueAsInt( false ) ) ) );
                userFilter.add( new SearchCondition( "locked",
                        SearchCondition.SearchTermOperator.Equals, SearchTagLocked.valueAsInt( true ) ) );
                userFilter.add( new SearchCondition( "useraccounttype",
                        SearchCondition.SearchTermOperator.Unequals, UserAccountType.Temp.name() ) );
            }
            else
            {
                userFilter.add( new SearchCondition( "active",
                        SearchCondition.SearchTermOperator.Equals, String.valueOf( SearchTagActive.valueAsInt( true ) ) ) );
                userFilter.add( new SearchCondition( "useraccounttype",
                        SearchCondition.SearchTermOperator.Equals, typeName ) );
            }

            SearchResult searchentries = null;

            if( filter != null )
            {
                // Die Filter-Suchbegriffe kommen vor den Nutzer-Suchbegriff
                String initialSearchTerm = filter.getSearchPrefix() + searchTerm;
                // The filter's prefix goes in front of the user's term, as for groups. Each
                // category search is capped at 10000 hits.
                searchentries = userManager.searchAsUser( initialSearchTerm, userFilter, sortFields, 10000, searchId );

                Iterator<SearchResultEntry<GUID>> iterator = searchentries.getEntries().iterator();
                filter.filterEntries( iterator, Type.user );
            }
            else
            {
                searchentries = userManager.searchAsUser( searchTerm, userFilter, sortFields, 10000, searchId );
            }

            // Drops repeated ids within this one batch. Unlike the group source, nothing is
            // appended afterwards.
            for( SearchResultEntry<GUID> entry : (List<SearchResultEntry<GUID>>)searchentries.getEntries() )
            {
                if( seen.contains( entry.getId() ) )
                {
                    continue;
                }
                seen.add( entry.getId() );
                allEntries.add( entry );
            }

            return allEntries;
        }

        @Override
        public void addSuggestions( @Nonnull ArrayList<SuggestedValue> allSuggestions, String searchTerm )
        {
            Set<SearchTag> availableTags = null;
            if( filter != null )
            {
                if( filter.getFilterType() != Type.user )
                {
                    return;
                }
                availableTags = filter.getSupportedSearchTags();
            }

            List<SuggestedValue> result = userManager.getSearchEngine().getSuggestedValues( searchTerm.toLowerCase(), new HideTempAccountsSuggestedValuesFilter( 13, availableTags ) );
            for( SuggestedValue value : result )
            {
                if( !allSuggestions.contains( value ) )
                {
                    allSuggestions.add( value );
                }
            }
        }

        @Override
        public EntryInfo createEntry( SearchResultEntry<GUID> entry ) {
            GUID id = entry.getId();
            UserAccount userAccount = userManager.getUserAccount( id );
            String typeName = userAccount.getAccountType().name();
            if( !userAccount.isActive() )
            {
                // The account to be evaluated is inactive, either locked or simply deactivated
                String blockingNotice = (String)userAccount.getValue( userManager.getField( "blockingnotice" ) );
                if( blockingNotice != null )
                {
                    typeName = "locked";
                }
                else
                {
                    typeName = "inactive";
                }
            }

            Hash hash = new Hash( Type.user, id );
            return new EntryInfo( hash, typeName, userAccount.getLastModified(), 0, null, null );
        }

        @Override
        public ArrayList<SearchResultEntry<GUID>> next() {
            return searchUsers(); }
    }

    /**
     * Path of the method
     */
    @Override
    public String getMethodName() {
        // Also used as the first part of the SearchID built in getUsersAndGroups.
        return "usersandgroupsmanager_getusersandgroups";
    }

    /**
     * Type of the method
     */
    @Override
    public short getMethodType() {
        return 1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object invoke( @Nonnull HttpServletRequest req, @Nonnull HttpServletResponse resp, Object param )
            throws IOException {
        // The framework passes the request body as an untyped object. It is cast to the request
        // data type this method handles.
        return getUsersAndGroups( req, resp, (UsersAndGroupsRequestData)param );
    }

    /**
     * Handle the request and return a response that contains user and group details to be processed in the browser
     *
     * @param req the request
     * @param resp the response
     * @param requestData the request details
     * @return the details of users and groups
     * @throws ClientMessageException if the user is not logged in or has no permission
     */
    public UsersAndGroupsResponseData getUsersAndGroups( @Nonnull HttpServletRequest req,
                                                         @Nonnull HttpServletResponse resp,
                                                         UsersAndGroupsRequestData requestData ) throws ClientMessageException {
        // The login check runs before the permission check, so an anonymous caller gets the
        // not-logged-in message rather than the no-permission one.
        UserAccount currentUser = UserManager.getInstance().getCurrentUserAccount();
        if( currentUser == null )
        {
            throw new ClientMessageException( UsersAndGroupsManagerServerPlugin.MSG.getMsg( "usersandgroupsmanager.notloggedin" ) );
        }
        if( !SystemPermissionChecker.checkAccess( UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER ) )
        {
            throw new ClientMessageException( UsersAndGroupsManagerServerPlugin.MSG.getMsg( "usersandgroupsmanager.nopermission" ) );
        }

        String filterName = requestData.getFilter();
        boolean tagsonly = requestData.isTagsOnly();
        // The client's requested size is capped at 5000. That same number decides later whether
        // the response is marked as limited.
        int targetSize = Math.min( requestData.getTargetSize(), 5000 );

        // Non-silent requests store the requested filter name, even a null one, as the user's last
        // filter. This happens before the name is resolved to a filter.
        if( !requestData.isSilentRequest() )
        {
            MutableUserData userdata = new MutableUserData();
            userdata.put( UsersAndGroupsManagerServerPlugin.USERFIELD_USERANDGROUPSLASTFILTER, filterName );
            // store new user filter in userdata
            UserManager.getInstance().updateUserData( currentUser.getID(), userdata );
        }

        UserOrGroupFilter filter = null;

        if( filterName != null )
        {
            filter = ServerPluginManager.getInstance().getSingleInstanceByName( UserOrGroupFilter.class, filterName, false );
        }

        ArrayList<SuggestedValue> allSuggestions = new ArrayList<>();

        // Last-modified stamps the client already holds. The map may be null; collectResults then
        // treats every entry as unknown and sends full details.
        HashMap<Hash, Long> lastModifieds = requestData.getKnownLastModifieds();

        String searchTerm = requestData.getSearchTerm();
        ArrayList<Hash> hashList = new ArrayList<>();
        HashMap<Hash, Long> hashLastModifieds = new HashMap<>();
        HashMap<Hash, Details> hashDetails = new HashMap<>();
        // The id combines the method name, the tags-only flag, the session id and the optional
        // client-supplied id. Searches from different sessions or modes therefore use different
        // ids.
        SearchID id =
                new SearchID( getMethodName() + "_" + requestData.isTagsOnly() + "_" + req.getSession().getId() +
                        (requestData.getSearchID() != null ? requestData.getSearchID() : "") );

        ArrayList<SearchSource> sources = new ArrayList<>();
        // Groups are added first, so they take their share of the size budget before users.
        sources.add( new GroupSearchSource( filter, id, searchTerm, requestData.isMemberships() ) );
        sources.add( new UserSearchSource( filter, id, searchTerm ) );

        // collectResults adds at most remaining entries, so remaining stays at zero or above. When
        // the groups use it all, the user source still runs with a limit of 0: it adds nothing,
        // but it reports more as true.
        int remaining = targetSize;
        int total = 0;
        boolean more = false;
        for( SearchSource source : sources )
        {
            if( remaining < 0 )
            {
                break;
            }
            // In tags-only mode, no entries are collected and each source only contributes
            // suggestions.
            if (!tagsonly)
            {
                BatchResult result = collectResults( source, searchTerm, remaining, lastModifieds, hashList,
                        hashLastModifieds, hashDetails );
                total += result.getCount();
                remaining -= result.getCount();
                more |= result.hasMore();
            }
            else
            {
                source.addSuggestions( allSuggestions, searchTerm );
            }
        }
        // Marks the response as limited only when hits were left over and the 5000 ceiling was
        // reached. For example, a request for 8000 is capped to 5000 and, with hits left, gives
        // limited true and more false. A request for 100 with hits left gives more true and
        // limited false.
        boolean limited = more && total >= 5000;
        if( limited )
        {
            // The available hits were limited due to an too high amount
            more = false;
        }
        ArrayList<SuggestedEntry> overallsuggestions = new ArrayList<>();
        if( tagsonly ) {
            // Sorts suggestions by their own natural ordering before the cut below.
            Collections.sort( allSuggestions, Comparator.naturalOrder() );

            // Limit the size
            for( SuggestedValue entry : allSuggestions )
            {
                overallsuggestions.add( new SuggestedEntry( entry ) );
                if( entry.getType() == SuggestedValue.SuggestedValueType.VALUE &&
                        overallsuggestions.size() >= 13 )
                {
                    break;
                }
            }
        }

        // The request number is echoed back, presumably so the client can match the response to
        // the request it sent.
        return new UsersAndGroupsResponseData( requestData.getRequestNumber(), more, limited, hashList, hashLastModifieds,
                hashDetails, overallsuggestions );
    }

    /**
     * Pulls batches from one source until it is exhausted or maxResults entries have been added.
     * Each emitted entry appends to hashList and hashLastModifieds, and to hashDetails when
     * needed. These lists are shared across sources, so the group source's entries come before the
     * user source's.
     */
    private BatchResult collectResults( SearchSource source, String searchTerm, int maxResults,
                                        HashMap<Hash, Long> lastModifieds,
                                        ArrayList<Hash> hashList, HashMap<Hash, Long> hashLastModifieds,
                                        HashMap<Hash, Details> hashDetails )
    {
        // Counts entries across all batches of this call and is compared against maxResults after
        // every entry.
        AtomicInteger entrycount = new AtomicInteger( 0 );
        boolean entriesLeft = false;
        while( source.hasNext() )
        {
            List<SearchResultEntry<GUID>> entries = source.next();
            int countBefore = entrycount.get();
            // Reset for each batch, so every batch gets its own group-key header, built from its
            // first emitted entry.
            boolean groupkeyHash = false;

            // Asked after next(), because the group source updates its tree flag inside next().
            // With a search term, the hits are ordered as a tree with parents before children;
            // without one, they are ordered alphabetically by full path.
            if( source.hasTreeLevels() )
            {
                if( searchTerm != null && !searchTerm.isEmpty() )
                {
                    entries = sortByHierarchy( source, entries );
                }
                else
                {
                    entries = sortByPath( source, entries );
                }
            }

            // Stops in the middle of a batch once the budget is used, leaving the rest of that
            // batch unsent.
            for( int j = 0; j < entries.size() && entrycount.get() < maxResults; j++ )
            {
                SearchResultEntry<GUID> entry = entries.get( j );

                EntryInfo info = source.createEntry( entry );
                Hash hash = info.getHash();
                String groupKey = info.getGroupKey();

                if( !groupkeyHash )
                {
                    // groupkey hash is listed in the results before the first hash with this groupkey
                    groupkeyHash = true;
                    GroupKeyHash groupHash = new GroupKeyHash( hash.getType(), groupKey );
                    hashList.add( groupHash );
                }
                hashList.add( hash );

                // Details are sent only when the client has no stamp for this hash or its stamp
                // differs. The stamp itself is always recorded, so the client learns the current
                // value either way.
                Long lastModified = lastModifieds == null ? null : lastModifieds.get( hash );
                if( lastModified == null || lastModified.longValue() != info.getLastModified() )
                {
                    Details details =
                            new Details( entry.getFirstResultLine(), entry.getSecondResultLine(), info.getLastModified(), groupKey, info.getLevel() );
                    details.setParents( info.getParents() );
                    details.setChildren( info.getChildren() );
                    // Groups also get their full display name, looked up again through the group
                    // manager. The name is skipped when the group no longer resolves.
                    if( hash.getType() == Type.group )
                    {
                        GUID groupId = hash.getId();
                        UserGroupInfo group = UserGroupManager.getRecoveryEnabledInstance().getGroup( groupId );
                        if( group != null )
                        {
                            details.setFullDisplayName( UsersAndGroups.getFullGroupDisplayName( group ) );
                        }
                    }
                    hashDetails.put( hash, details );
                }
                hashLastModifieds.put( hash, info.getLastModified() );
                entrycount.incrementAndGet();
            }
            // Stop before asking for another category once full. The entries cut from this category
            // and the categories that are left make hasMore true.
            if( entrycount.get() >= maxResults )
            {
                // True when this batch had entries that were not emitted. For example, with
                // maxResults 50, countBefore 40 and a batch of 30, only 10 were added and 10 < 30.
                entriesLeft = entrycount.get() - countBefore < entries.size();
                break;
            }
        }

        // Also reports more while the source has unsearched batches, even if those batches would
        // turn out to be empty.
        return new BatchResult( entrycount.get(), entriesLeft || source.hasNext() );
    }

    /**
     * Sort the list by the path of the entries.
     *
     * @param source the source which provides the path information
     * @param entries the list to sort
     * @return new list with sorted entries
     */
    private List<SearchResultEntry<GUID>> sortByPath( SearchSource source, List<SearchResultEntry<GUID>> entries )
    {
        // Computes each entry's path once and then sorts by path with a collator for the client's
        // locale, so the order follows that language's rules.
        Map<SearchResultEntry<GUID>, String> map = new HashMap<>();
        for( SearchResultEntry<GUID> se : entries )
        {
            map.put( se, buildPath( source, se.getId(), "" ) );
        }

        Collator instance = Collator.getInstance( ClientLocale.getThreadLocale() );
        Comparator<String> pathComperator = (s1, s2) -> instance.compare( s1, s2 );

        return map.entrySet().stream().sorted( Map.Entry.comparingByValue( pathComperator ) ).map(
                        Map.Entry::getKey ).collect( Collectors.toList() );
    }

    /**
     * @param source the source which provides the path information
     * @param child the node to build the path for
     * @param suffix the path after the child node
     * @return the new path
     */
    private String buildPath( SearchSource source, GUID child, String suffix )
    {
        // Builds a path such as "A/B/C/" by prepending each ancestor's name. The first call passes
        // an empty suffix, giving "C/", then "B/C/", then "A/B/C/".
        String name = source.getName( child );
        String path = name + "/" + suffix;
        GUID parent = source.getParentId( child );
        // A group that names itself as its parent ends the recursion instead of looping forever.
        if( child.equals( parent ) )
        {
            return path;
        }
        if( parent != null )
        {
            path = buildPath( source, parent, path );
        }
        return path;
    }

    /**
     * Sort the list by the hierarchy of the entries.
     *
     * @param source the source which provides the tree information
     * @param entries the list to sort
     * @return new list with sorted entries
     */
    private List<SearchResultEntry<GUID>> sortByHierarchy( SearchSource source,
                                                           List<SearchResultEntry<GUID>> entries )
    {
        // Maps each parent id to its children, with roots under the null key. linkParent walks
        // every hit up to its root, so each hit is reachable from the null key even when its
        // ancestors are not in the list.
        HashMap<GUID, SearchResultEntry<GUID>> entryEntryMap = new HashMap<>();
        HashMap<GUID, ArrayList<GUID>> childMap = new HashMap<>();

        for( SearchResultEntry<GUID> entry : entries )
        {
            entryEntryMap.put( entry.getId(), entry );
            linkParent( source, childMap, source.getParentId( entry.getId() ), entry.getId() );
        }

        ArrayList<SearchResultEntry<GUID>> sortedEntries = new ArrayList<>();
        // Starts the depth-first walk from the roots. A null root list leaves the result empty.
        addTreeEntries( entryEntryMap, childMap, sortedEntries, childMap.get( null ) );
        return sortedEntries;
    }

    /**
     * Add new nodes to the list and use its children to continue the recursion.
     *
     * @param entryEntryMap mapping between id of the entry and the entry
     * @param childMap mapping between a parent id and its descendants
     * @param sortedEntries the list of sorted entries
     * @param children the direct children of the previous added entry
     */
    private void addTreeEntries( HashMap<GUID, SearchResultEntry<GUID>> entryEntryMap,
                                 HashMap<GUID, ArrayList<GUID>> childMap, List<SearchResultEntry<GUID>> sortedEntries,
                                 ArrayList<GUID> children )
    {
        // A node with no recorded children ends that branch.
        if( children == null )
        {
            return;
        }
        for( GUID guid : children )
        {
            // Ancestors that were not in the entry list are passed through without being emitted,
            // so only the given entries appear. Each one follows its nearest listed ancestor in
            // first-seen order.
            SearchResultEntry<GUID> searchResultEntry = entryEntryMap.get( guid );
            if( searchResultEntry != null )
            {
                sortedEntries.add( searchResultEntry );
            }
            addTreeEntries( entryEntryMap, childMap, sortedEntries, childMap.get( guid ) );
        }
    }

    /**
     * Recursively link parent and child in the {@code childMap}
     *
     * @param source the source which provides the tree information
     * @param childMap mapping between a parent id and its descendants
     * @param parentId the parent to add the child to.
     * @param childId the id of the child
     */
    private void linkParent( SearchSource source, HashMap<GUID, ArrayList<GUID>> childMap, GUID parentId, GUID childId )
    {
        // HashMap allows a null key, so children of the roots are stored under null.
        ArrayList<GUID> list = childMap.get( parentId );
        if( list == null )
        {
            list = new ArrayList<>();
            childMap.put( parentId, list );
        }
        // Several hits sharing an ancestor link the same child more than once. The contains check
        // keeps each child listed once, in the order it was first seen.
        if( !list.contains( childId ) )
        {
            list.add( childId );
        }
        // Recurses upward until getParentId returns null. That happens at a root, or at a group
        // the source reports as having no parent.
        if( parentId != null )
        {
            linkParent( source, childMap, source.getParentId( parentId ), parentId );
        }
    }
}
