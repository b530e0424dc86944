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
import com.inet.usersandgroups.groups.search.SearchTagGroupActive;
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
 * Gets the main data from the server and returns it to the client.
 */
public class UsersAndGroupsGetHandler extends ServiceMethod<UsersAndGroupsRequestData, UsersAndGroupsResponseData>
{

    @Override
    public String getMethodName()
    {
        return "usersandgroupsmanager_getusersandgroups";
    }

    @Override
    public short getMethodType()
    {
        return 1;
    }

    /**
     * Handles the request for the user and group list.
     *
     * @param req the servlet request
     * @param resp the servlet response
     * @param requestData the data sent by the client
     * @return the response with the entry hashes, details and suggestions
     * @throws ClientMessageException if the client is not logged in or not allowed to see the objects.
     */
    public UsersAndGroupsResponseData handleRequest( @Nonnull HttpServletRequest req, @Nonnull HttpServletResponse resp,
                                                     UsersAndGroupsRequestData requestData ) throws ClientMessageException
    {
        UserAccount currentUserAccount = UserManager.getInstance().getCurrentUserAccount();
        if( currentUserAccount == null )
        {
            throw new ClientMessageException(
                UsersAndGroupsManagerServerPlugin.MSG.getMsg( "usersandgroupsmanager.notloggedin" ) );
        }

        if( !SystemPermissionChecker.checkAccess( UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER ) )
        {
            throw new ClientMessageException(
                UsersAndGroupsManagerServerPlugin.MSG.getMsg( "usersandgroupsmanager.nopermission" ) );
        }

        String filterName = requestData.getFilter();
        // The request limit is capped at 5000. The same number is used below to decide whether
        // results beyond the cap were dropped.
        int targetSize = Math.min( requestData.getTargetSize(), 5000 );
        // Silent requests leave the stored last filter alone. Only requests the user started
        // explicitly change it.
        if( !requestData.isSilentRequest() )
        {
            //update the last filter
            MutableUserData modification = new MutableUserData();
            modification.put( UsersAndGroupsManagerServerPlugin.USERFIELD_USERANDGROUPSLASTFILTER, filterName );
            UserManager.getInstance().updateUserData( currentUserAccount.getID(), modification );
        }

        UserOrGroupFilter filter = null;
        if( filterName != null )
        {
            // An unknown filter name gives null here, as far as the null checks further down show.
            // The request then runs without a filter.
            filter = ServerPluginManager.getInstance().getSingleInstanceByName( UserOrGroupFilter.class, filterName,
                                                                                false  );
        }

        ArrayList<SuggestedValue> tagValues = new ArrayList<>();
        HashMap<Hash, Long> lastModifieds = requestData.getKnownLastModifieds();

        String searchTerm = requestData.getSearchTerm();

        ArrayList<Hash> hashes = new ArrayList<>();
        HashMap<Hash, Long> lastModifiedResults = new HashMap<>();
        HashMap<Hash, Details> details = new HashMap<>();
        //create a unique search ID to cache the search results
        SearchID searchID = new SearchID( getMethodName() + "_" + requestData.isTagsOnly() + "_" + req.getSession().getId()
                + ( requestData.getSearchID() != null ? requestData.getSearchID() : "" ) );


        /**
         * Contains the logic, how we get the users and groups from UserManager and UserGroupManager
         */
        ArrayList<SourceIterator> sourcelist = new ArrayList<>();
        // Groups are listed before users. The shared limit is used up in this order, so users get
        // whatever the groups leave over.
        sourcelist.add( new GroupSource( filter, searchID, searchTerm, requestData.isMemberships() ) );
        sourcelist.add( new UserAccountSource( filter, searchID, searchTerm ) );

        int remainingAddSize = targetSize;
        int addedSize = 0;

        boolean tempHasMore = false;
        for( SourceIterator source : sourcelist )
        {
            // remainingAddSize only goes down by what collectEntries added, and that never exceeds
            // its limit, so it reaches 0 at the lowest and this check never fires. Once the limit
            // is 0, a later source still runs its first search, but adds nothing.
            if( remainingAddSize < 0 )
            {
                break;
            }

            if( !requestData.isTagsOnly() )
            {
                PageResult result = collectEntries( source, searchTerm, remainingAddSize, lastModifieds, hashes,
                                                    lastModifiedResults, details );
                addedSize += result.getCount();
                remainingAddSize -= result.getCount();
                tempHasMore |= result.hasMore();
            }
            else
            {
                //if it's only a tags request, we only prepare the suggested values
                source.addSuggestions( tagValues, searchTerm );
            }
        }


        // More results exist and the cap was reached. Paging is then turned off and the client is
        // told that items were skipped instead.
        boolean itemsAboveThresholdWhereSkipped = tempHasMore && addedSize >= 5000;

        if( itemsAboveThresholdWhereSkipped )
        {
            //if we are above the threshold, we will simply drop further results
            tempHasMore = false;
        }

        ArrayList<SuggestedEntry> suggested = new ArrayList<>();
        if( requestData.isTagsOnly() )
        {
            // Group and user suggestions are merged into one list and then sorted by the natural
            // order of SuggestedValue, so the source order does not matter.
            tagValues.sort( Comparator.naturalOrder() );

            // Suggestions of type other than VALUE (tag suggestions, for example) are added
            // without counting towards the stop. The loop stops once the list holds 13 entries and
            // a VALUE entry was just added.
            for( SuggestedValue possibleSuggestion : tagValues )
            {
                suggested.add( new SuggestedEntry( possibleSuggestion ) );
                if( possibleSuggestion.getType() != SuggestedValue.SuggestedValueType.VALUE )
                {
                    continue;
                }
                else if( suggested.size() >= 13 )
                {
                    // we have 13 entries already; that is enough
                    break;
                }
            }
        }

        return new UsersAndGroupsResponseData( requestData.getRequestNumber(), tempHasMore, itemsAboveThresholdWhereSkipped,
                                               hashes, lastModifiedResults, details, suggested );
    }

    /**
     * Collect hashes and details by iterating a {@link SourceIterator} until the target size is reached or no more
     * entries are available.
     * 
     * @param source iterator over the source.
     * @param searchTerm the current search term, used to decide whether a hierarchical source should be re-ordered
     * @param targetSize maximum number of entries theses iterator may add
     * @param lastModifieds last modified information for entries that are already known on client side
     * @param hashes list that will receive the entry hashes in deliver order
     * @param lastModifiedResults map that will receive the last modified timestamp for every entry
     * @param detailsMap map that will receive the details for the entries that are new for the client
     * @return page result including the amount of added entries and whether the source has more entries
     */
    private PageResult collectEntries( SourceIterator source, String searchTerm, int targetSize,
                                       HashMap<Hash, Long> lastModifieds, ArrayList<Hash> hashes,
                                       HashMap<Hash, Long> lastModifiedResults, HashMap<Hash, Details> detailsMap )
    {
        AtomicInteger addedSize = new AtomicInteger( 0 );
        boolean entriesLeft = false;
        // Each loop pass pulls one whole batch from the source: one group type for groups, one
        // account category for users. The batch may be cut short once targetSize is reached, and
        // the rest of that batch is not returned.
        while( source.hasNext() )
        {
            List<SearchResultEntry<GUID>> batch = source.next();
            int addedBefore = addedSize.get();
            // Reset for every batch, so that each batch gets exactly one header GroupKeyHash
            // before its first entry in the hash list.
            boolean headerAdded = false;

            if( source.isHierarchical() )
            {
                // With no search term the whole tree is shown, sorted by the full name path. With
                // a term, hits keep their search order, but each one is placed under its parent.
                if( searchTerm == null || searchTerm.isEmpty() )
                {
                    batch = sortByPath( source, batch );
                }
                else
                {
                    batch = orderByHierarchy( source, batch );
                }
            }

            for( int i = 0; i < batch.size() && addedSize.get() < targetSize; i++ )
            {
                SearchResultEntry<GUID> entry = batch.get( i );
                ResultEntry resultEntry = source.createResultEntry( entry );
                Hash hash = resultEntry.getHash();
                String headerGroupKey = source.getHeaderGroupKey();
                if( headerGroupKey == null )
                {
                    headerGroupKey = resultEntry.getGroupKey();
                }

                // The header key is taken from the first entry only. For group sources
                // getHeaderGroupKey is the batch's type name or "inactive", so an inactive group inside
                // a typed batch still falls under that batch's header.
                if( !headerAdded )
                {
                    headerAdded = true;
                    // The header is only written once an entry is actually added. An empty batch,
                    // or one cut off before its first entry, adds no header.
                    hashes.add( new GroupKeyHash( hash.getType(), headerGroupKey ) );
                }

                hashes.add( hash );
                Long knownLastModified = lastModifieds == null ? null : lastModifieds.get( hash );
                // Details go out only for entries the client does not know yet or whose timestamp
                // changed. Known, unchanged entries send just their hash and timestamp, so the
                // client must keep the details it got earlier.
                if( knownLastModified == null || knownLastModified.longValue() != resultEntry.getLastModified() )
                {
                    Details detailsValue = new Details( entry.getFirstResultLine(), entry.getSecondResultLine(),
                                                        resultEntry.getLastModified(), resultEntry.getGroupKey(),
                                                        resultEntry.getLevel() );
                    detailsValue.setParents( resultEntry.getParents() );
                    detailsValue.setChildren( resultEntry.getChildren() );

                    if( hash.getType() == Type.group )
                    {
                        // add full display name for groups
                        UserGroupInfo group = UserGroupManager.getRecoveryEnabledInstance()
                                                              .getGroup( hash.getId() );
                        if( group != null )
                        {
                            detailsValue.setFullDisplayName( UsersAndGroups.getFullGroupDisplayName( group ) );
                        }
                    }
                    detailsMap.put( hash, detailsValue );
                }
                // The timestamp is recorded for every delivered entry, even unchanged ones, so the
                // client can send it back next time as a known last-modified value.
                lastModifiedResults.put( hash, resultEntry.getLastModified() );
                addedSize.incrementAndGet();
            }

            // When the limit is hit mid-batch, the entries left in this batch count as more, like the
            // remaining batches.
            if( addedSize.get() >= targetSize )
            {
                entriesLeft = addedSize.get() - addedBefore < batch.size();
                break;
            }
        }
        return new PageResult( addedSize.get(), entriesLeft || source.hasNext() );
    }

    /**
     * Order a source batch by the full path of its entries.
     *
     * @param source the source to resolve parent and names
     * @param batch the batch of entries to order
     * @return the entries sorted by path
     */
    private List<SearchResultEntry<GUID>> sortByPath( SourceIterator source, List<SearchResultEntry<GUID>> batch )
    {
        Map<SearchResultEntry<GUID>, String> pathMap = new HashMap<SearchResultEntry<GUID>, String>();
        for( SearchResultEntry<GUID> entry : batch )
        {
            // Each entry's key is its chain of names from the root, each name followed by "/". For
            // example, child "b" under root "a" gives "a/b/". A child then sorts right after its
            // parent, because the parent's path is a prefix of the child's.
            pathMap.put( entry, buildPath( source, entry.getId(), "" ) );
        }

        // The paths are compared with the client's locale, so case and accents sort the way the
        // user expects.
        Collator collator = Collator.getInstance( ClientLocale.getThreadLocale() );
        Comparator<String> stringComparator = ( s1, s2 ) -> collator.compare( s1, s2 );

        return pathMap.entrySet().stream().sorted( Map.Entry.comparingByValue( stringComparator ) ).map(
                Map.Entry::getKey ).collect( Collectors.toList() );
    }

    /**
     * Build the path to one entry.
     *
     * @param source the source to resolve the data
     * @param id the id to add to the path.
     * @param path the path received until now.
     * @return calculated path.
     */
    private String buildPath( SourceIterator source, GUID id, String path )
    {
        String newPath = source.getName( id ) + "/" + path;
        GUID parentId = source.getParentId( id );
        // A group that names itself as parent is treated as a root. Without this the recursion
        // would never stop. Longer parent cycles are not checked.
        if( id.equals( parentId ) )
        {
            return newPath;
        }
        if( parentId != null )
        {
            newPath = buildPath( source, parentId, newPath );
        }
        return newPath;
    }

    /**
     * Order a source batch so that every entry follows its parent.
     *
     * @param source the source to resolve the parents
     * @param batch the batch of entries to order
     * @return the entries in tree order
     */
    private List<SearchResultEntry<GUID>> orderByHierarchy( SourceIterator source,
                                                                             List<SearchResultEntry<GUID>> batch )
    {

        HashMap<GUID, SearchResultEntry<GUID>> searchResultByID = new HashMap<>();
        HashMap<GUID, ArrayList<GUID>> parentChildIndex = new HashMap<>();

        // first map search result by ID to be able to find result of deeper levels too
        for( SearchResultEntry<GUID> group : batch )
        {
            searchResultByID.put( group.getId(), group );
            indexChild( source, parentChildIndex, source.getParentId( group.getId() ), group.getId() );
        }

        List<SearchResultEntry<GUID>> result = new ArrayList<>();
        // The null key holds the roots. indexChild walks up every entry's chain of ancestors, so
        // every entry can be reached from some root.
        ArrayList<GUID> children = parentChildIndex.get( null );
        addInTreeOrder( searchResultByID, parentChildIndex, result, children );
        return result;
    }

    private void addInTreeOrder( HashMap<GUID, SearchResultEntry<GUID>> searchResultByID,
                                 HashMap<GUID, ArrayList<GUID>> parentChildIndex,
                                 List<SearchResultEntry<GUID>> result, ArrayList<GUID> children )
    {
        if( children == null )
        {
            return;
        }
        for( GUID id : children )
        {
            SearchResultEntry<GUID> entry = searchResultByID.get( id );
            // Ancestors that are not in the batch are still walked for their children, but they
            // are not added themselves. A found subgroup therefore appears without its missing
            // parent.
            if( entry != null )
            {
                result.add( entry );
            }
            ArrayList<GUID> innerChildren = parentChildIndex.get( id );
            addInTreeOrder( searchResultByID, parentChildIndex, result, innerChildren );
        }
    }

    private void indexChild( SourceIterator source, HashMap<GUID, ArrayList<GUID>> parentChildIndex, GUID parentId,
                             GUID childId )
    {
        ArrayList<GUID> children = parentChildIndex.get( parentId );
        if( children == null )
        {
            children = new ArrayList<>();
            parentChildIndex.put( parentId, children );
        }
        // A list lookup stops duplicates when several batch entries share an ancestor. The walk up
        // to the root is still repeated each time.
        if( !children.contains( childId ) )
        {
            children.add( childId );
        }
        // Only the link from this node to its parent is added here. The recursion then adds the
        // parent under its own parent, up to a null root.
        if( parentId != null )
        {
            indexChild( source, parentChildIndex, source.getParentId( parentId ), parentId );
        }
    }

    @Override
    public Object invoke( @Nonnull HttpServletRequest hreq, @Nonnull HttpServletResponse hresp, Object req )
                                                                                             throws IOException
    {
        return handleRequest( hreq, hresp, ( UsersAndGroupsRequestData )req  );
    }

    /**
     * A page result.
     */
    private static class PageResult
    {

        private int count;

        private boolean hasMore;

        /**
         * Create
         * 
         * @param count entry count
         * @param hasMore the has more flag
         */
        public PageResult( int count, boolean hasMore )
        {
            this.count = count;
            this.hasMore = hasMore;
        }

        /**
         * @return the hasMore
         */
        public boolean hasMore()
        {
            return hasMore;
        }

        /**
         * @return the count
         */
        public int getCount()
        {
            return count;
        }
    }

    /**
     * The result from a {@link SourceIterator}.
     */
    private static class ResultEntry
    {

        private Hash hash;

        private String groupKey;

        private long lastModified;

        private int level;

        private List<MemberParent> parents;

        private List<MemberChild> children;

        /**
         * @param hash {@link Hash}
         * @param groupKey key of group
         * @param lastModified system epoch in milliseconds of last modification
         * @param level the level of the entry in the group tree
         * @param parents the parents
         * @param children the children
         */
        public ResultEntry( Hash hash, String groupKey, long lastModified, int level, List<MemberParent> parents,
                            List<MemberChild> children )
        {
            this.hash = hash;
            this.groupKey = groupKey;
            this.lastModified = lastModified;
            this.level = level;
            this.parents = parents;
            this.children = children;
        }

        public int getLevel()
        {
            return level;
        }

        /**
         * @return the parents
         */
        public List<MemberParent> getParents()
        {
            return parents;
        }

        /**
         * @return the children
         */
        public List<MemberChild> getChildren()
        {
            return children;
        }

        /**
         * @return the hash
         */
        public Hash getHash()
        {
            return hash;
        }

        /**
         * @return the groupKey
         */
        public String getGroupKey()
        {
            return groupKey;
        }

        /**
         * @return the lastModified
         */
        public long getLastModified()
        {
            return lastModified;
        }

    }

    /**
     * An iterator over users or groups with additional methods used by {@link UsersAndGroupsGetHandler} to build the response.
     */
    private interface SourceIterator extends Iterator<ArrayList<SearchResultEntry<GUID>>>
    {

        /**
         * @return the group key of the batch's header, or null to take the entry's own
         */
        default String getHeaderGroupKey()
        {
            return null;
        }

        /**
         * Check if this iterator has a hierarchical structure.
         * 
         * @return true if the result should be sorted by hierarchy, false if sorted by name
         */
        default boolean isHierarchical()
        {
            return false;
        }

        /**
         * Get the parent id for an entry.
         *
         * @param id that should be checked
         * @return parent id or null if no parent id exists
         */
        default GUID getParentId( GUID id )
        {
            return null;
        }

        /**
         * Get the name for an entry.
         *
         * @param id the id of the entry to get
         * @return the name or null if no name is found
         */
        default String getName( GUID id )
        {
            return null;
        }

        /**
         * Add additional suggested search tags
         *
         * @param tagValues the list to append the values to
         * @param searchTerm the current search term
         */
        void addSuggestions( @Nonnull ArrayList<SuggestedValue> tagValues, String searchTerm );

        /**
         * Create a result entry for a group or user entry
         *
         * @param entry the search result from the source
         * @return a ResultEntry used to create the JSON result
         */
        ResultEntry createResultEntry( SearchResultEntry<GUID> entry );

    }

    /**
     * Iterator over all groups
     */
    private static class GroupSource implements SourceIterator
    {

        private UserGroupManager groupManager;

        private UserOrGroupFilter filter;

        private Iterator<GroupTypeSource> groupTypeIterator;

        private SearchID searchID;

        private String searchTerm;

        private boolean hierachical = false;

        private String headerGroupKey;

        private Map<GUID, List<GUID>> idToChildren;

        private boolean addChildren;

        public GroupSource( UserOrGroupFilter filter, SearchID searchID, String searchTerm, boolean includeChildren )
        {
            this.filter = filter;
            this.searchID = searchID;
            this.searchTerm = searchTerm;
            this.addChildren = includeChildren;

            groupManager = UserGroupManager.getRecoveryEnabledInstance();

            // check if the filter has <only> set or not
            boolean searchOnlyDeactivatedGroup = ( filter == null ) ? false
                            : "deactivatedgrouponly".equals( filter.getExtensionName() );
            boolean searchOnlyActiveGroup = ( filter == null ) ? false
                            : "activegrouponly".equals( filter.getExtensionName() );
            boolean searchAllGroups = ( filter == null ) ? true
                            : "allgroups".equals( filter.getExtensionName() );

            boolean searchAllGroupsType = !searchOnlyActiveGroup
                            && ( searchAllGroups || searchOnlyDeactivatedGroup );
            boolean searchAllGroupsTypeOnly = searchOnlyDeactivatedGroup;
            List<GroupTypeDef> groupTypeDefs = ServerPluginManager.getInstance().get( GroupTypeDef.class );
            Collections.sort( groupTypeDefs, new Comparator<GroupTypeDef>()
            {
                public int compareByPriority( GroupTypeDef o1, GroupTypeDef o2 )
                {
                    // Subtraction compares correctly as long as the priority difference does not
                    // overflow an int. Lower priority values come first.
                    return o1.getPriority() - o2.getPriority();
                }

                @Override
                public int compare( GroupTypeDef o1, GroupTypeDef o2 )
                {
                    return compareByPriority( o1, o2 );
                }
            } );

            ArrayList<GroupTypeSource> sourcelist = new ArrayList<>();
            if( !searchAllGroupsTypeOnly )
            {
                for( GroupTypeDef typeDef : groupTypeDefs )
                {
                    sourcelist.add( new GroupTypeSource( typeDef ) );
                }
            }
            if( searchAllGroupsType )
            {
                // The catch-all batch is always added last, after all typed batches, so inactive
                // groups appear after the active ones.
                sourcelist.add( GroupTypeSource.createAllGroupsType() );
            }

            groupTypeIterator = sourcelist.iterator();
        }

        @Override
        public boolean hasNext()
        {
            return groupTypeIterator.hasNext();
        }

        public ArrayList<SearchResultEntry<GUID>> nextBatch()
        {
            GroupTypeSource source = groupTypeIterator.next();
            Set<GUID> fetchedGroupIds = new HashSet<>();
            ArrayList<SearchResultEntry<GUID>> batch = new ArrayList<>();
            // These fields are set per batch. isHierarchical and getHeaderGroupKey describe only the
            // batch returned last, so they must be read after next() and before the next call.
            hierachical = source.allGroups || source.groupTypeDef.getMaxTreeLevel() > 1;
            headerGroupKey = source.allGroups ? "inactive" : source.groupTypeDef.getGroupType().getName();


            ArrayList<SearchCondition> andSearch = new ArrayList<>();
            // Each group shows up in exactly one batch. Active groups appear under their type,
            // inactive ones only in the catch-all batch.
            if( source.allGroups )
            {
                // ALL GROUPS (type) check here that only disabled groups are listed here
                andSearch.add( new SearchCondition( "active", SearchCondition.SearchTermOperator.Equals,
                                                    SearchTagGroupActive.valueAsString( false ) ) );
            }
            else
            {
                // groups with a certain type
                andSearch.add( new SearchCondition( "grouptype", SearchCondition.SearchTermOperator.Equals,
                                                    source.groupTypeDef.getGroupType().getName() ) );
                // the group must be active to appear here - inactive groups are listed under ALL GROUPS
                andSearch.add( new SearchCondition( "active", SearchCondition.SearchTermOperator.Equals,
                                                    SearchTagGroupActive.valueAsString( true ) ) );
            }

            // this will limit the tags we acturally search to the tags suggested
            Set<SearchTag> applicableTags = new HashSet<>( groupManager.getSearchEngine().getTags() );
            // we assume that all "suggested" tags are active tags and everything else is "hidden"
            applicableTags.removeIf( a -> !a.isSuggestedTag() );

            List<TokenMatcher> applicableTokens = new ArrayList<>();
            List<TokenMatcher> pluginTokens = groupManager.getSearchEngine().getTokenMatcher();
            if( pluginTokens != null )
            {
                applicableTokens.addAll( pluginTokens );
            }
            // we assume that all "suggested" tokens are active tokens and everything else is "hidden"
            applicableTokens.removeIf( a -> !a.isSuggestedTag() );

            SearchResult<GUID> result;
            if( filter != null )
            {
                // A filter works by putting its search prefix in front of the term. A null term
                // becomes the text "null" here. filterEntries is given the entries' iterator and
                // may remove entries from the result while iterating.
                String searchName = filter.getSearchPrefix() + searchTerm;
                result = groupManager.search( searchName, andSearch, new ArrayList<>(), 10000, searchID,
                                              applicableTags, applicableTokens );
                filter.filterEntries( result.getEntries().iterator(), Type.group );
            }
            else
            {
                result = groupManager.search( searchTerm, andSearch, new ArrayList<>(), 10000, searchID,
                                              applicableTags, applicableTokens );
            }

            Consumer<List<SearchResultEntry<GUID>>> batchConsumer = entries -> {
                for( SearchResultEntry<GUID> entry : entries )
                {
                    // Duplicate ids are dropped across the first search and the follow-up search
                    // for missing groups, which may return groups that were already found.
                    if( fetchedGroupIds.contains( entry.getId() ) )
                    {
                        continue;
                    }
                    fetchedGroupIds.add( entry.getId() );
                    batch.add( entry );
                }
            };

            // add all initially found groups to batch
            batchConsumer.accept( result.getEntries() );

            // For tree display the batch is filled out with every ancestor and descendant of each
            // hit, so the matches can be shown in context.
            if( isHierarchical() )
            {
                // collect all groups and subgroups
                Set<UserGroupInfo> foundGroups = new HashSet<>();
                for( SearchResultEntry<GUID> entry : result.getEntries() )
                {
                    UserGroupInfo group = groupManager.getGroup( entry.getId() );
                    if( group != null )
                    {
                        foundGroups.add( group );
                    }
                }

                Function<Set<UserGroupInfo>, Set<UserGroupInfo>> parentGetter = groups -> {
                    Set<UserGroupInfo> parents = new HashSet<>();
                    for( UserGroupInfo group : groups )
                    {
                        GUID parentID = group.getParentID();
                        if( parentID == null )
                        {
                            continue;
                        }
                        UserGroupInfo parent = groupManager.getGroup( parentID );
                        if( parent != null )
                        {
                            parents.add( parent );
                        }
                    }
                    return parents;
                };

                // get all parents of the found groups
                // we need to get all those groups
                Set<GUID> allParentIDs = new HashSet<>();
                Set<UserGroupInfo> parentGroups = parentGetter.apply( foundGroups );
                // Climbs one level per pass until the root is passed. A parent cycle would loop
                // here for ever, because already-seen ids are not skipped.
                while( !parentGroups.isEmpty() )
                {
                    for( UserGroupInfo group : parentGroups )
                    {
                        allParentIDs.add( group.getID() );
                    }
                    parentGroups = parentGetter.apply( parentGroups );
                }

                Set<UserGroupInfo> allGroups = source.allGroups
                                ? groupManager.getAllGroupsIncludingDeactivated()
                                : groupManager.getAllGroups();
                // get all subgroups of the found groups
                // we need to get all those groups
                Set<GUID> allSubgroupIDs = new HashSet<>();
                for( UserGroupTreeUtils.DescendantGroups subGroups : UserGroupTreeUtils.findDescendantGroups( foundGroups,
                                                                                                   allGroups, false ) )
                {
                    for( UserGroupInfo group : subGroups.getDescendantGroups() )
                    {
                        allSubgroupIDs.add( group.getID() );
                    }
                }

                // now get all missing parents and subgroups
                Set<GUID> missingGroups = new HashSet<>();
                missingGroups.addAll( allParentIDs );
                missingGroups.addAll( allSubgroupIDs );

                missingGroups.removeIf( a -> {
                    UserGroupInfo group = groupManager.getGroup( a );
                    if( group == null )
                    {
                        // remove missing id
                        return true;
                    }

                    // In the catch-all batch, active subgroups are left out, since they belong to
                    // their type's batch. Active ancestors stay, so the tree has a root to hang
                    // from. In typed batches only active groups are added.
                    if( source.allGroups )
                    {
                        // group should be removed if it is part of subgroups and is active
                        return allSubgroupIDs.contains( a ) && group.isActive();
                    }

                    // group should be removed if it is not active
                    return !group.isActive();
                } );
                if( !missingGroups.isEmpty() )
                {
                    int targetSize = missingGroups.size();
                    List<SearchCondition> searchConditions = new ArrayList<>();
                    OrSearchExpression orExpr = new OrSearchExpression();
                    missingGroups.forEach( a -> {
                        orExpr.add( new SearchCondition( "groupname", SearchCondition.SearchTermOperator.Equals,
                                                         a.toString() ) );
                    } );
                    searchConditions.add( orExpr );
                    // Looks up each missing group by an exact "groupname" match on the id's text
                    // form. The limit equals the number of ids wanted.
                    SearchResult searchResult = groupManager.search( "", searchConditions, Collections.emptyList(), targetSize,
                                                                     searchID );
                    batchConsumer.accept( searchResult.getEntries() );
                }
            }
            return batch;
        }

        @Override
        public boolean isHierarchical()
        {
            return hierachical;
        }

        /**
         * @return the group key of the batch's header, or null to take the entry's own
         */
        @Override
        public String getHeaderGroupKey()
        {
            return headerGroupKey;
        }

        @Override
        public GUID getParentId( GUID id )
        {
            UserGroupInfo group = groupManager.getGroup( id );
            if( group != null )
            {
                return group.getParentID();
            }
            return null;
        }

        @Override
        public void addSuggestions( @Nonnull ArrayList<SuggestedValue> tagValues, String searchTerm )
        {
            Set<SearchTag> tags = null;
            if( filter != null )
            {
                // A filter made for the other object type means this source adds no suggestions at
                // all.
                if( filter.getFilterType() != Type.group )
                {
                    // filter not compatible
                    return;
                }
                tags = filter.getSupportedSearchTags();
            }
            List<SuggestedValue> possibleSuggestedValues = groupManager.getSearchEngine()
                                                                         .getSuggestedValues( searchTerm.toLowerCase(),
                                                                                              13, tags );
            for( SuggestedValue possibleSuggestion : possibleSuggestedValues )
            {
                // we add only groups entries not yet in the suggestions
                if( tagValues.contains( possibleSuggestion ) )
                {
                    continue;
                }

                tagValues.add( possibleSuggestion );
            }
        }

        @Override
        public ResultEntry createResultEntry( SearchResultEntry<GUID> entry )
        {
            GUID id = entry.getId();
            UserGroupInfo group = groupManager.getGroup( id );
            // Throws if the group was removed after the search, because the null result is not
            // checked.
            String groupKey = group.getType().getName();
            if( !group.isActive() )
            {
                groupKey = "inactive";
            }

            Hash hash = new Hash( Type.group, id );

            List<MemberParent> parents = parentsOf( group );
            List<MemberChild> children = addChildren ? childrenOf( group ) : null;
            // The level is the number of ancestors that could still be resolved, so a root group
            // is at level 0. Parents and children are only sent when memberships were requested.
            return new ResultEntry( hash, groupKey, group.getLastModified(), parents == null ? 0 : parents.size(),
                                    addChildren ? parents : null, children );
        }

        private List<MemberChild> childrenOf( UserGroupInfo group )
        {
            ArrayList<MemberChild> children = new ArrayList<>();
            if( group != null )
            {
                boolean inheritMembers = false;
                List<GroupTypeDef> groupTypeDefs = ServerPluginManager.getInstance().get( GroupTypeDef.class );
                for( GroupTypeDef gtd : groupTypeDefs )
                {
                    if( group.getType().equals( gtd.getGroupType() ) )
                    {
                        // The last matching type definition wins if several list the same group
                        // type.
                        inheritMembers = gtd.inheritsMembershipsFromParent();
                    }
                }
                // The parent-to-children index is built once, from active groups only, and then
                // reused for every later entry this source creates.
                if( idToChildren == null )
                {
                    idToChildren = new HashMap<>();
                    for( UserGroupInfo g : groupManager.getAllGroups() )
                    {
                        GUID parentID = g.getParentID();
                        if( parentID != null )
                        {
                            List<GUID> memberChildren = idToChildren.get( parentID );
                            if( memberChildren == null )
                            {
                                memberChildren = new ArrayList<>();
                                idToChildren.put( parentID, memberChildren );
                            }
                            memberChildren.add( g.getID() );
                        }
                    }
                }
                List<GUID> memberChildren = idToChildren.get( group.getID() );
                if( memberChildren != null )
                {
                    addChildren( children, memberChildren, inheritMembers );
                }
            }
            return children;
        }

        private void addChildren( ArrayList<MemberChild> children, List<GUID> memberChildren, boolean inheritMembers )
        {
            for( GUID id : memberChildren )
            {
                UserGroupInfo group = groupManager.getGroup( id );
                if( group != null )
                {
                    MemberChild e = new MemberChild( id, group.getDisplayName() );
                    if( inheritMembers )
                    {
                        e.setInheritMembers( group.hasMembers() );
                    }
                    children.add( e );
                    // Recurses over the whole subtree. Each child's own type decides whether it
                    // inherits members, and a parent cycle would recurse without end.
                    e.setChildren( childrenOf( group ) );
                }
            }
        }

        private List<MemberParent> parentsOf( UserGroupInfo group )
        {
            ArrayList<MemberParent> parents = new ArrayList<>();
            if( group != null )
            {
                GUID parentID = group.getParentID();
                while( parentID != null )
                {
                    group = groupManager.getGroup( parentID );
                    if( group == null )
                    {
                        break;
                    }
                    MemberParent e = new MemberParent( group.getID(), group.getDisplayName() );
                    // Inserting at the front puts the parents in root-first order. The walk stops
                    // quietly at a parent that cannot be resolved.
                    parents.add( 0, e );
                    parentID = group.getParentID();
                }
            }
            return parents;
        }

        @Override
        public String getName( GUID id )
        {
            UserGroupInfo group = groupManager.getGroup( id );
            return group == null ? null : group.getName();
        }

        /**
         * One batch description: either a single group type's active groups, or, when allGroups is
         * set, the inactive groups of every type. In that case groupTypeDef is null.
         */
        private static class GroupTypeSource
        {

            private final GroupTypeDef groupTypeDef;

            private final boolean allGroups;

            private GroupTypeSource( GroupTypeDef groupTypeDef )
            {
                this.groupTypeDef = groupTypeDef;
                this.allGroups = false;
            }

            private GroupTypeSource()
            {
                this.groupTypeDef = null;
                this.allGroups = true;
            }

            /**
             * Create {@link GroupTypeSource} for all groups types
             *
             * @return created group type source for all groups
             */
            private static GroupTypeSource createAllGroupsType()
            {
                return new GroupTypeSource();
            }
        }

        @Override
        public ArrayList<SearchResultEntry<GUID>> next()
        {
            return nextBatch();
        }
    }

    /**
     * Iterator over all users that are not temp accounts
     */
    private static class UserAccountSource implements SourceIterator
    {

        private UserManager userManager;

        private UserOrGroupFilter filter;

        private SearchID searchID;

        private String searchTerm;

        private Iterator<String> useraccountTypes;

        public UserAccountSource( UserOrGroupFilter filter, SearchID searchID, String searchTerm )
        {
            this.filter = filter;
            this.searchID = searchID;
            this.searchTerm = searchTerm;

            userManager = UserManager.getRecoveryEnabledInstance();
            ArrayList<String> valuelist = new ArrayList<>();
            for( UserAccountType accountType : UserAccountType.values() )
            {
                if( accountType != UserAccountType.Temp )
                {
                    valuelist.add( accountType.name() );
                }
            }
            // "locked" and "inactive" are extra categories handled after all real account types.
            // "Temp" accounts are left out of every batch.
            valuelist.add( "locked" );
            valuelist.add( "inactive" );

            useraccountTypes = valuelist.iterator();
        }

        @Override
        public boolean hasNext()
        {
            return useraccountTypes.hasNext();
        }

        @Override
        public ArrayList<SearchResultEntry<GUID>> next()
        {
            String userType = useraccountTypes.next();
            Set<GUID> fetchedAccountIds = new HashSet<>();
            ArrayList<SearchResultEntry<GUID>> batch = new ArrayList<>();

            ArrayList<SearchCondition> andSearch = new ArrayList<>();
            // Inactive means not active and not locked. Locked means not active but locked. Active
            // accounts are grouped by their account type.
            if( "inactive".equals( userType ) )
            {
                // HIDDEN user accounts check here that only disabled users are listed here
                andSearch.add( new SearchCondition( "active", SearchCondition.SearchTermOperator.Equals,
                                                    String.valueOf( SearchTagActive.valueAsInt( false ) ) ) );
                andSearch.add( new SearchCondition( "locked", SearchCondition.SearchTermOperator.Equals,
                                                    SearchTagLocked.valueAsInt( false ) ) );
                andSearch.add( new SearchCondition( "useraccounttype", SearchCondition.SearchTermOperator.Unequals,
                                                    UserAccountType.Temp.name() ) );
            }
            else if( "locked".equals( userType ) )
            {
                // HIDDEN user accounts check here that only locked users are listed here
                andSearch.add( new SearchCondition( "active", SearchCondition.SearchTermOperator.Equals,
                                                    String.valueOf( SearchTagActive.valueAsInt( false ) ) ) );
                andSearch.add( new SearchCondition( "locked", SearchCondition.SearchTermOperator.Equals,
                                                    SearchTagLocked.valueAsInt( true ) ) );
                andSearch.add( new SearchCondition( "useraccounttype", SearchCondition.SearchTermOperator.Unequals,
                                                    UserAccountType.Temp.name() ) );
            }
            else
            {
                // user accounts with a certain type
                andSearch.add( new SearchCondition( "active", SearchCondition.SearchTermOperator.Equals,
                                                    String.valueOf( SearchTagActive.valueAsInt( true ) ) ) );
                andSearch.add( new SearchCondition( "useraccounttype", SearchCondition.SearchTermOperator.Equals,
                                                    userType ) );
            }

            SearchResult<GUID> result;
            if( filter != null )
            {
                String searchName = filter.getSearchPrefix() + searchTerm;
                result = userManager.searchAsUser( searchName, andSearch, new ArrayList<>(), 10000, searchID );
                filter.filterEntries( result.getEntries().iterator(), Type.user );
            }
            else
            {
                result = userManager.searchAsUser( searchTerm, andSearch, new ArrayList<>(), 10000, searchID );
            }

            for( SearchResultEntry<GUID> entry : result.getEntries() )
            {
                if( fetchedAccountIds.contains( entry.getId() ) )
                {
                    continue;
                }
                fetchedAccountIds.add( entry.getId() );
                batch.add( entry );
            }

            return batch;
        }

        @Override
        public void addSuggestions( @Nonnull ArrayList<SuggestedValue> tagValues, String searchTerm )
        {
            Set<SearchTag> tags = null;
            if( filter != null )
            {
                if( filter.getFilterType() != Type.user )
                {
                    // filter not compatible
                    return;
                }
                tags = filter.getSupportedSearchTags();
            }
            List<SuggestedValue> possibleSuggestedValues = userManager.getSearchEngine()
                                                                      .getSuggestedValues( searchTerm.toLowerCase(),
                                                                                           new HideTempAccountsSuggestedValuesFilter(
                                                                                                                                      13,
                                                                                                                                      tags ) );
            for( SuggestedValue possibleSuggestion : possibleSuggestedValues )
            {
                // we add only account entries not yet in the suggestions
                if( tagValues.contains( possibleSuggestion ) )
                {
                    continue;
                }

                tagValues.add( possibleSuggestion );
            }
        }

        @Override
        public ResultEntry createResultEntry( SearchResultEntry<GUID> entry )
        {
            GUID id = entry.getId();
            // Throws if the account was removed after the search, because the null result is not
            // checked.
            UserAccount account = userManager.getUserAccount( id );
            String groupKey = account.getAccountType().name();
            if( !account.isActive() )
            {
                // The key depends on whether a blocking notice is present, not on the locked
                // search tag. An account the search lists as locked may therefore be shown under
                // "inactive", or the other way round.
                String lockedValue = (String)account.getValue( userManager.getField( "blockingnotice" ) );
                if( lockedValue != null )
                {
                    groupKey = "locked";
                }
                else
                {
                    groupKey = "inactive";
                }
            }

            Hash hash = new Hash( Type.user, id );
            return new ResultEntry( hash, groupKey, account.getLastModified(), 0, null, null );
        }
    }

}
