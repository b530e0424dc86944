/*
 * Serves the service call that returns a page of groups and users for the users-and-groups manager
 * view or, in tag mode, search suggestions for it. buildResponse saves the chosen filter name and
 * then drains two SearchSource iterators in order, groups first and users second. Each source
 * yields one page of hits per group type or user category. collectPage copies each page's entries
 * into a hash list, a last-modified map and a details map that are shared across sources, until
 * the requested count is met. Before copying, it reorders tree-structured group pages by path or
 * by tree order. The sources describe each hit as an EntryInfo, and PageResult reports how many
 * entries were taken and whether more remain.
 */
package com.inet.usersandgroupsmanager.server.handler;

import com.inet.remote.gui.shared.model.SuggestedEntry;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.search.SearchResult;
import com.inet.search.SearchResultEntry;
import com.inet.search.SearchTag;
import com.inet.search.SuggestedValue;
import com.inet.search.command.OrSearchExpression;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchID;
import com.inet.search.index.IndexSearchEngine;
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
import com.inet.usersandgroups.user.search.SearchTagActive;
import com.inet.usersandgroups.user.search.SearchTagLocked;
import com.inet.usersandgroupsmanager.UsersAndGroupsManagerServerPlugin;
import com.inet.usersandgroupsmanager.server.data.Details;
import com.inet.usersandgroupsmanager.server.data.GroupKeyHash;
import com.inet.usersandgroups.api.Hash;
import com.inet.usersandgroupsmanager.server.data.UsersAndGroupsRequestData;
import com.inet.usersandgroupsmanager.server.data.UsersAndGroupsResponseData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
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
import javax.annotation.Nullable;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Keeps no fields: each call builds fresh search sources and result collections, so nothing
 * carries over between requests.
 */
public class UsersAndGroupsMethod extends ServiceMethod<UsersAndGroupsRequestData, UsersAndGroupsResponseData>
{

    /**
     * {@inheritDoc}
     */
    @Override
    public short getMethodType()
    {
        return 1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getMethodName()
    {
        // Also the prefix of every search ID built in buildResponse, so changing it changes those
        // IDs too.
        return "usersandgroupsmanager_getusersandgroups";
    }

    /**
     * Requires a logged-in user and echoes the request number back in the response; the returned
     * hashes mix GroupKeyHash section markers with entry hashes, in source order.
     */
    public UsersAndGroupsResponseData buildResponse( HttpServletRequest req, HttpServletResponse resp,
                                                     UsersAndGroupsRequestData data ) throws ClientMessageException
    {
        UserAccount currentUser = UserManager.getInstance().getCurrentUserAccount();
        // Without a current account there is no user whose data can hold the filter, so the call
        // fails with a localized message before any search runs.
        if( currentUser == null )
        {
            throw new ClientMessageException(
                    UsersAndGroupsManagerServerPlugin.MSG.getMsg( "usersandgroupsmanager.notloggedin" ) );
        }

        String lastFilter = data.getFilter();
        // Caps the page size at 5000: a request for 8000 gets at most 5000 entries, while a
        // request for 100 stays at 100.
        int targetSize = Math.min( data.getTargetSize(), 5000 );

        // Silent requests leave the stored last-filter setting unchanged; any other request saves
        // the filter name, even a null one, into the current user's data.
        if( !data.isSilentRequest() )
        {
            MutableUserData map = new MutableUserData();
            map.put( UsersAndGroupsManagerServerPlugin.USERFIELD_USERANDGROUPSLASTFILTER, lastFilter );
            UserManager.getInstance().updateUserData( currentUser.getID(), map );
        }

        // Stays null when no filter name was sent; otherwise it holds what the plugin manager
        // returns for that name, and both sources treat null as no filter.
        UserOrGroupFilter filter = null;
        if( lastFilter != null )
        {
            filter =
                    ServerPluginManager.getInstance().getSingleInstanceByName( UserOrGroupFilter.class, lastFilter,
                                                                               false );
        }

        ArrayList<SuggestedValue> suggestions = new ArrayList<>();

        ArrayList<Hash> hashes = new ArrayList<>();
        HashMap<Hash, Long> lastModifieds = new HashMap<>();
        HashMap<Hash, Details> details = new HashMap<>();
        // Combines the method name, the tag-mode flag, the HTTP session ID and the optional client
        // search ID, so different sessions and modes pass different IDs to every search made by
        // both sources.
        SearchID searchID =
                new SearchID( getMethodName() + "_" + data.isTagsOnly() + "_" + req.getSession().getId()
                        + (data.getSearchID() != null ? data.getSearchID() : "") );

        String searchTerm = data.getSearchTerm();

        // Last-modified stamps the client already holds, keyed by hash; when this is null, details
        // are sent for every entry.
        HashMap<Hash, Long> knownLastModifieds = data.getKnownLastModifieds();
        // first groups, then users
        ArrayList<SearchSource> searchSources = new ArrayList<>();
        // Groups are searched first, so user entries only get the part of the target size that the
        // groups leave over.
        searchSources.add( new GroupSearchSource( filter, searchID, searchTerm, data.isMemberships() ) );
        searchSources.add( new UserSearchSource( filter, searchID, searchTerm ) );

        // remaining is the budget handed to each source: for a target of 100 where the group
        // source supplies 40, the user source is given 60.
        int remaining = targetSize;
        int fetched = 0;
        boolean hasMore = false;
        for( SearchSource source : searchSources )
        {
            if( remaining < 0 )
            {
                break;
            }
            // In tag mode no entries are collected, so hashes stay empty and hasMore stays false;
            // each source only adds its suggestions.
            if( !data.isTagsOnly() )
            {
                PageResult pageResult =
                        collectPage( source, searchTerm, remaining, knownLastModifieds, hashes, lastModifieds, details );
                fetched += pageResult.getCount();
                remaining -= pageResult.getCount();
                // hasMore turns true as soon as any source reports entries it could not deliver.
                hasMore |= pageResult.hasMore();
            }
            else
            {
                source.addSuggestions( suggestions, searchTerm );
            }
        }

        // more entries are available and the overall limit of 5000 entries was reached
        boolean limitReached = hasMore && fetched >= 5000;
        // In that case the client is told the limit was hit instead of being offered more: with
        // 5000 fetched and more available, hasMore becomes false and limitReached becomes true.
        if ( limitReached )
        {
            hasMore = false;
        }

        ArrayList<SuggestedEntry> tags = new ArrayList<>();
        if( data.isTagsOnly() )
        {
            // The natural order of SuggestedValue decides which suggestions survive the cut below.
            suggestions.sort( Comparator.naturalOrder() );

            for( SuggestedValue tag : suggestions )
            {
                tags.add( new SuggestedEntry( tag ) );
                // The 13-entry limit is only checked after a VALUE entry is added, so other
                // suggestion types never end the loop. If the 13th entry is a VALUE the list stops
                // at 13; otherwise it keeps growing until a VALUE arrives at size 13 or more.
                if( tag.getType() == SuggestedValue.SuggestedValueType.VALUE )
                {
                    if( tags.size() >= 13 )
                    {
                        break;
                    }
                }
            }
        }

        return new UsersAndGroupsResponseData( data.getRequestNumber(), hasMore, limitReached, hashes, lastModifieds,
                                               details, tags );
    }

    /**
     * Pulls whole pages from the source until targetSize entries are taken or the source runs out.
     * hashes, lastModifieds and details belong to the caller and are filled in place, and the
     * returned count covers only what this call added.
     */
    private PageResult collectPage( SearchSource source, String searchTerm, int targetSize,
                                    HashMap<Hash, Long> knownLastModifieds, ArrayList<Hash> hashes,
                                    HashMap<Hash, Long> lastModifieds, HashMap<Hash, Details> details )
    {
        AtomicInteger counter = new AtomicInteger( 0 );
        boolean entriesLeft = false;
        while( source.hasNext() )
        {
            List<SearchResultEntry<GUID>> page = source.next();
            // The count before this page is used below to tell whether the page was cut short.
            int countedBefore = counter.get();
            boolean groupAdded = false;
            // isMultiLevel must be read after next(), because the group source sets it from the
            // type of the page it has just fetched.
            if( source.isMultiLevel() )
            {
                // Without a search term a page is sorted by the full name path of each group; with
                // a term, the found groups and their relatives are laid out in tree order.
                if( searchTerm == null || searchTerm.isEmpty() )
                {
                    page = sortByPath( source, page );
                }
                else
                {
                    page = sortTreeOrder( source, page );
                }
            }

            // The loop stops as soon as the target is met, so a page can be cut partway. With a
            // targetSize of 0 the page is still fetched, but nothing is added.
            for( int i = 0; i < page.size() && counter.get() < targetSize; i++ )
            {
                SearchResultEntry<GUID> entry = page.get( i );
                EntryInfo info = source.describe( entry );
                Hash hash = info.getHash();
                String groupKey = info.getGroupKey();
                // Before each non-empty page, a GroupKeyHash built from the first entry's type and
                // group key marks the start of a section in the hash list; an empty page adds no
                // marker.
                if( !groupAdded )
                {
                    hashes.add( new GroupKeyHash( hash.getType(), groupKey ) );
                    groupAdded = true;
                }
                hashes.add( hash );
                // Details are only built when the client has no stamp for this hash or holds a
                // different one, so unchanged entries send just their hash and stamp.
                Long lastModifiedKnown = knownLastModifieds == null ? null : knownLastModifieds.get( hash );
                    if( lastModifiedKnown == null
                                || lastModifiedKnown.longValue() != info.getLastModified() )
                    {
                        Details d = new Details( entry.getFirstResultLine(), entry.getSecondResultLine(),
                                                 info.getLastModified(), groupKey, info.getLevel() );
                        d.setParents( info.getParents() );
                        d.setChildren( info.getChildren() );
                        details.put( hash, d );
                    }
                // The stamp is recorded for every entry, whether or not details were sent.
                lastModifieds.put( hash, Long.valueOf( info.getLastModified() ) );
                counter.incrementAndGet();
            }
            // Stops fetching further pages once the target is met; entries cut from this page and
            // the unread pages of this source make hasMore true.
            if( counter.get() >= targetSize )
            {
                // Example: with a target of 3 and a counter of 0 before a 5-entry page, 3 entries
                // are taken and 3 < 5 marks entries as left over; if the page held exactly 3, only
                // source.hasNext() decides.
                entriesLeft = counter.get() - countedBefore < page.size();
                break;
            }
        }
        return new PageResult( counter.get(), entriesLeft || source.hasNext() );
    }

    /**
     * Orders a page case-insensitively by the slash path of group names from the root down, so a
     * group sorts right after its ancestors' paths, for example "A/" before "A/B/". Each path is
     * built once per entry and cached.
     */
    private List<SearchResultEntry<GUID>> sortByPath( SearchSource source, List<SearchResultEntry<GUID>> page )
    {
        Map<SearchResultEntry<GUID>, String> cache = new HashMap<>();
        for( SearchResultEntry<GUID> entry : page )
        {
            cache.put( entry, buildPath( source, entry.getId(), "" ) );
        }
        return cache.entrySet().stream().sorted( Map.Entry.comparingByValue( String.CASE_INSENSITIVE_ORDER ) )
                .map( Map.Entry::getKey ).collect( Collectors.toList() );
    }

    /**
     * Prepends names while walking up the parent IDs. For C under B under A, the calls give "C/",
     * then "B/C/", then "A/B/C/". The walk stops at a group with no parent or at one that is its
     * own parent.
     */
    private String buildPath( SearchSource source, GUID group, String path )
    {
        String newPath = source.getGroupName( group ) + "/" + path;
        GUID parent = source.getParentId( group );
        if( group.equals( parent ) )
        {
            // the group is its own parent
            return newPath;
        }
        else
        {
            if( parent != null )
            {
                return buildPath( source, parent, newPath );
            }
        }
        return newPath;
    }

    /**
     * Builds a parent-to-children map covering every page entry and all of its ancestors. It then
     * lists the page entries depth-first from the roots stored under the null key, so each group
     * follows its parent and comes before its children's subtrees.
     */
    private List<SearchResultEntry<GUID>> sortTreeOrder( SearchSource source, List<SearchResultEntry<GUID>> page )
    {
        Map<GUID, SearchResultEntry<GUID>> entryById = new HashMap<>();
        HashMap<GUID, ArrayList<GUID>> childrenByParent = new HashMap<>();
        for( SearchResultEntry<GUID> entry : page )
        {
            entryById.put( entry.getId(), entry );
            // A parent ID of null marks a root, so such entries are linked under the null key.
            addChildLink( source, childrenByParent, source.getParentId( entry.getId() ), entry.getId() );
        }

        List<SearchResultEntry<GUID>> ordered = new ArrayList<>();
        ArrayList<GUID> roots = childrenByParent.get( null );
        // Ancestors that are not on the page are walked through but not output, which keeps their
        // descendants on the page in tree position.
        addTreeEntries( entryById, childrenByParent, ordered, roots );
        return ordered;
    }

    /**
     * Walks the tree in preorder: an entry is emitted before its children, and children keep the
     * order in which their links were first added.
     */
    private void addTreeEntries( Map<GUID, SearchResultEntry<GUID>> entryById,
                                 HashMap<GUID, ArrayList<GUID>> childrenByParent,
                                 List<SearchResultEntry<GUID>> ordered, ArrayList<GUID> children )
    {
        if( children == null )
        {
            return;
        }
        for( GUID child : children )
        {
            SearchResultEntry<GUID> entry = entryById.get( child );
            if( entry != null )
            {
                ordered.add( entry );
            }
            addTreeEntries( entryById, childrenByParent, ordered, childrenByParent.get( child ) );
        }
    }

    /**
     * Links the child under the parent, then repeats upward from the parent so that the whole
     * ancestor chain reaches the null root key. The contains check stops a child from being listed
     * twice when several page entries share ancestors.
     */
    private void addChildLink( SearchSource source, HashMap<GUID, ArrayList<GUID>> childrenByParent, GUID parent, GUID child )
    {
        ArrayList<GUID> children = childrenByParent.get( parent );
        if( children == null )
        {
            children = new ArrayList<>();
            childrenByParent.put( parent, children );
        }
        if( !children.contains( child ) )
        {
            children.add( child );
        }
        if( parent != null )
        {
            addChildLink( source, childrenByParent, source.getParentId( parent ), parent );
        }
    }

    /**
     * Entry point called with the already decoded request object; it only casts the object and
     * delegates.
     */
    @Override
    public Object invoke( HttpServletRequest request, HttpServletResponse response, Object data ) throws IOException
    {
        return buildResponse( request, response, (UsersAndGroupsRequestData)data );
    }

    /**
     * Yields one page per group type, in ascending priority. Each page holds that type's matching
     * groups and, for tree types, their ancestors and descendants as well. The source also
     * describes each group with its parent chain and, when requested, its child tree.
     */
    private static class GroupSearchSource implements SearchSource
    {
         private UserGroupManager groupManager;

         private UserOrGroupFilter filter;

         private Iterator<GroupTypeDef> types;

         private SearchID searchID;

         private String searchTerm;

         /**
          * Reflects the group type of the most recent fetch and is false before the first next().
          */
         private boolean multiLevel = false;

         /**
          * Map from parent ID to child IDs over all groups; it is built lazily and then reused by
          * every describe call on this source.
          */
         private Map<GUID, List<GUID>> childrenByParent;

         /**
          * When false, describe leaves parents and children out of the EntryInfo.
          */
         private boolean includeMemberships;

         GroupSearchSource( UserOrGroupFilter filter, SearchID searchID, String searchTerm, boolean memberships )
         {
             this.filter = filter;
             this.searchID = searchID;
             this.searchTerm = searchTerm;
             includeMemberships = memberships;
             groupManager = UserGroupManager.getRecoveryEnabledInstance();

             // group types ordered by priority
             List<GroupTypeDef> typeList = ServerPluginManager.getInstance().get( GroupTypeDef.class );
             Collections.sort( typeList, new Comparator<GroupTypeDef>()
             {

                 // Lower priority values sort first.
                 public int compareByPriority( GroupTypeDef o1, GroupTypeDef o2 )
                 {
                     return o1.getPriority() - o2.getPriority();
                 }

                 @Override
                 public int compare( GroupTypeDef o1, GroupTypeDef o2 )
                 {
                     return compareByPriority( o1, o2 );
                 }
             } );
             // next() consumes this iterator one type per page, so hasNext() turns false once
             // every type has been fetched.
             types = typeList.iterator();
         }

         @Override
         public boolean hasNext()
         {
             return types.hasNext();
         }

         @Override
         public boolean isMultiLevel()
         {
             return multiLevel;
         }

         @Override
         public GUID getParentId( GUID guid )
         {
             UserGroupInfo group = groupManager.getGroup( guid );
             if( group != null )
             {
                 return group.getParentID();
             }
             return null;
         }

         /**
          * Advances to the next group type, so it must only be called while hasNext() is true; the
          * multiLevel flag is updated before the search runs.
          */
         public ArrayList<SearchResultEntry<GUID>> fetchPage()
         {
             GroupTypeDef type = types.next();
             multiLevel = type.getMaxTreeLevel() > 1;

             // candidates records the IDs already in result, so the base search and the relatives
             // search never add the same group twice.
             Set<GUID> candidates = new HashSet<>();
             ArrayList<SearchResultEntry<GUID>> result = new ArrayList<>();

             ArrayList sorting = new ArrayList<>();
             ArrayList additionalFilter = new ArrayList<>();
             // Restricts the search to groups whose grouptype equals this type's name; at most
             // 10000 hits are requested.
             additionalFilter
                                .add( new SearchCondition( "grouptype", SearchCondition.SearchTermOperator.Equals, type.getGroupType().getName() ) );
             SearchResult found = null;
             if( filter != null )
             {
                 // the filter's search prefix is prepended to the search term
                 found = groupManager.search( filter.getSearchPrefix() + searchTerm, additionalFilter, sorting,
                                              10000, searchID );
                 // The filter works on the found entries through their iterator, with Type.group,
                 // before they are copied below.
                 filter.filterEntries( found.getEntries().iterator(), Type.group );
             }
             else
             {
                 found = groupManager.search( searchTerm, additionalFilter, sorting, 10000,
                                              searchID );
             }

             // Used by both searches: it copies entries into result in order and skips any ID
             // already taken.
             Consumer<List<SearchResultEntry<GUID>>> all = entries ->
             {
                 for( Iterator<SearchResultEntry<GUID>> iterator = entries.iterator(); iterator.hasNext(); )
                 {
                     SearchResultEntry<GUID> entry = iterator.next();
                     if( candidates.contains( entry.getId() ) )
                     {
                         // skip duplicates
                         continue;
                     }
                     candidates.add( entry.getId() );
                     result.add( entry );
                 }
             };
             all.accept( found.getEntries() );
             if( isMultiLevel()  )
             {
                 // for tree groups the parents and descendants of the found groups are added as well
                 Function<Set<UserGroupInfo>, Set<UserGroupInfo>> findParentGroups = groups ->
                 {
                     Set<UserGroupInfo> parents = new HashSet<>();
                     for( Iterator<UserGroupInfo> iterator = groups.iterator(); iterator.hasNext(); )
                     {
                         UserGroupInfo userGroupInfo = iterator.next();
                         GUID parentID = userGroupInfo.getParentID();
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

                 Set<GUID> parentGroups = new HashSet<>();
                 Set<UserGroupInfo> foundGroups = new HashSet<>();
                 // Hits whose ID no longer resolves to a group are left out of the seed set for
                 // the ancestor and descendant walks.
                 for( SearchResultEntry<GUID> entry : (List<SearchResultEntry<GUID>>)(List)found.getEntries() )
                 {
                     UserGroupInfo group = groupManager.getGroup( entry.getId() );
                     if( group != null)
                     {
                         foundGroups.add( group );
                     }
                 }
                 // collect the ancestors level by level until no more parents are found
                 for( Set<UserGroupInfo> temp = findParentGroups.apply( foundGroups ); !temp.isEmpty(); temp = findParentGroups.apply( temp ) )
                 {
                     temp.forEach( g -> parentGroups.add( g.getID() ) );
                 }

                 Set<GUID> childgroups = new HashSet<>();
                 // Collects every descendant of the found groups from the full group set; all of
                 // their IDs go into one set, whichever tree they came from.
                 Collection<UserGroupTreeUtils.DescendantGroups> matchingTreesForGroups = UserGroupTreeUtils.findDescendantGroups( foundGroups, groupManager.getAllGroups(), false );
                 for( Iterator<UserGroupTreeUtils.DescendantGroups> iterator = matchingTreesForGroups.iterator(); iterator.hasNext(); )
                 {
                     UserGroupTreeUtils.DescendantGroups groupTree = iterator.next();
                     List<UserGroupInfo> descendantGroups = groupTree.getDescendantGroups();
                     for( Iterator<UserGroupInfo> iterator2 = descendantGroups.iterator(); iterator2.hasNext(); )
                     {
                         UserGroupInfo group = iterator2.next();
                         childgroups.add( group.getID() );
                     }
                 }

                 // Ancestors and descendants are fetched with one extra search. IDs already found
                 // may be included too, and the shared consumer drops them.
                 Set<GUID> missingGuids = new HashSet<>();
                 missingGuids.addAll( parentGroups );
                 missingGuids.addAll( childgroups );
                 if( !missingGuids.isEmpty() )
                 {
                     // The limit equals the number of wanted IDs: three ancestors and two children
                     // request at most five hits.
                     int limit = missingGuids.size();
                     List expressions = new ArrayList<>();
                     OrSearchExpression orExpression = new OrSearchExpression();
                     // Each ID becomes a KeyEquals condition on groupname, the conditions are
                     // joined by OR, and the search term is empty.
                     missingGuids.forEach( guid -> orExpression
                                                        .add( new SearchCondition( "groupname", SearchCondition.SearchTermOperator.KeyEquals, guid.toString() ) ) );
                     expressions.add( orExpression );

                     SearchResult missing = groupManager.search( "", expressions, Collections.emptyList(), limit, searchID );
                     all.accept( missing.getEntries() );
                 }
             }

             return result;
         }

         @Override
         public ArrayList<SearchResultEntry<GUID>> next()
         {
             return fetchPage();
         }

         /**
          * Adds nothing when the active filter is for another type. With a group filter,
          * suggestions are limited to its supported tags; without a filter, null is passed as the
          * tag set.
          */
         @Override
         public void addSuggestions( @Nonnull ArrayList<SuggestedValue> suggestions, String searchTerm )
         {
             Set<SearchTag> supportedSearchTags = null;
             if( filter != null )
             {
                 if( filter.getFilterType() != Type.group )
                 {
                     return;
                 }
                 supportedSearchTags = filter.getSupportedSearchTags();
             }
             addSuggestions( groupManager.getSearchEngine(), suggestions, searchTerm, supportedSearchTags );
         }

         /**
          * The group key is the group type's name, and the level is the number of ancestors: for C
          * under B under A, the parents are [A, B] and the level is 2. The ID must resolve to an
          * existing group.
          */
         @Override
         public EntryInfo describe( SearchResultEntry<GUID> entry )
         {
             GUID guid = entry.getId();
             UserGroupInfo group = groupManager.getGroup( guid );
             GroupType type = group.getType();
             Hash hash = new Hash( Type.group, guid );
             List<MemberParent> parents = getParents( group );
             List<MemberChild> children = includeMemberships ? getChildren( group ) : null;
             return new EntryInfo( hash, type.getName(), group.getLastModified(),
                                   parents == null ? 0 : parents.size(), includeMemberships ? parents : null,
                                   children );
         }

         /**
          * Returns the whole subtree below info as nested MemberChild lists; an unknown group or a
          * group without children yields an empty list.
          */
         private List<MemberChild> getChildren( UserGroupInfo info )
         {
             ArrayList<MemberChild> result = new ArrayList<>();
             if( info != null )
             {
                 if( childrenByParent == null )
                 {
                     childrenByParent = new HashMap<>();
                     Set<UserGroupInfo> allGroups = groupManager.getAllGroups();
                     for( UserGroupInfo group : allGroups )
                     {
                         GUID parentID = group.getParentID();
                         if( parentID != null )
                         {
                             List<GUID> children = childrenByParent.get( parentID );
                             if( children == null )
                             {
                                 children = new ArrayList<GUID>();
                                 childrenByParent.put( parentID, children );
                             }
                             children.add( group.getID() );
                         }
                     }
                 }
                 List<GUID> children = childrenByParent.get( info.getID() );
                 if( children != null )
                 {
                     addChildren( result, children );
                 }
             }
             return result;
         }

         /**
          * Skips child IDs that no longer resolve. Each kept child gets its own subtree through
          * getChildren, so the recursion ends at the leaves.
          */
         private void addChildren( ArrayList<MemberChild> result, List<GUID> children )
         {
             for( GUID groupID : children )
             {
                 UserGroupInfo groupInfo = groupManager.getGroup( groupID );
                 if( groupInfo != null )
                 {
                     MemberChild e = new MemberChild( groupID, groupInfo.getDisplayName() );
                     result.add( e );
                     e.setChildren( getChildren( groupInfo ) );
                 }
             }
         }

         /**
          * Walks up the parent IDs and inserts each parent at the front, so the list runs from the
          * root down to the direct parent. The walk stops early at an ID that no longer resolves.
          */
         private List<MemberParent> getParents( UserGroupInfo info )
         {
             ArrayList<MemberParent> parents = new ArrayList<>();
             if( info != null )
             {
                 GUID parent = info.getParentID();
                 while( parent != null )
                 {
                     UserGroupInfo parentInfo = groupManager.getGroup( parent );
                     if( parentInfo != null )
                     {
                         parents.add( 0, new MemberParent( parentInfo.getID(), parentInfo.getDisplayName() ) );
                         parent = parentInfo.getParentID();
                     }
                     else
                     {
                         break;
                     }
                 }
             }
             return parents;
         }

         /**
          * Returns the group's name rather than its display name, so that is what appears in the
          * sort paths; the result is null when the ID is unknown.
          */
         @Override
         public String getGroupName( GUID guid )
         {
             UserGroupInfo group = groupManager.getGroup( guid );
             return group == null ? null : group.getName();
         }

     }

    /**
     * Yields one page per user account type, holding the active users of that type, then one page
     * of locked users and one of inactive users. This source is never multi-level.
     */
    private static class UserSearchSource implements SearchSource
    {

        private UserManager userManager;

        private UserOrGroupFilter filter;

        private SearchID searchID;

        private String searchTerm;

        /**
         * Category keys in fetch order: the account type names first, then "locked", then
         * "inactive".
         */
        private Iterator<String> types;

        UserSearchSource( UserOrGroupFilter filter, SearchID searchID, String searchTerm )
        {
            this.filter = filter;
            this.searchID = searchID;
            this.searchTerm = searchTerm;
            userManager = UserManager.getRecoveryEnabledInstance();

            ArrayList<String> typeList = new ArrayList<>();
            // one page per account type, then locked and inactive users
            for( UserAccountType type : UserAccountType.values() )
            {
                typeList.add( type.name() );
            }

            typeList.add( "locked" );
            typeList.add( "inactive" );
            types = typeList.iterator();
        }

        @Override
        public boolean hasNext()
        {
            return types.hasNext();
        }

        public ArrayList<SearchResultEntry<GUID>> fetchPage()
        {
            String type = types.next();

            Set<GUID> candidates = new HashSet<>();
            ArrayList<SearchResultEntry<GUID>> result = new ArrayList<>();

            ArrayList sorting = new ArrayList<>();
            ArrayList additionalFilter = new ArrayList<>();
            // The three branches split users by flags. "inactive" means active and locked are both
            // false, "locked" means active is false and locked is true, and every other key means
            // active users of that account type.
            if( "inactive".equals( type ) )
            {
                additionalFilter
                                    .add( new SearchCondition( "active", SearchCondition.SearchTermOperator.Equals,
                                                               String.valueOf( SearchTagActive.valueAsInt( false ) ) ) );
                additionalFilter.add( new SearchCondition( "locked", SearchCondition.SearchTermOperator.Equals,
                                                           SearchTagLocked.valueAsInt( false ) ) );
            }
            else if( "locked".equals( type ) )
            {
                additionalFilter
                                    .add( new SearchCondition( "active", SearchCondition.SearchTermOperator.Equals,
                                                               String.valueOf( SearchTagActive.valueAsInt( false ) ) ) );
                additionalFilter
                                    .add( new SearchCondition( "locked", SearchCondition.SearchTermOperator.Equals,
                                                               SearchTagLocked.valueAsInt( true ) ) );
            }
            else
            {
                additionalFilter
                                    .add( new SearchCondition( "active", SearchCondition.SearchTermOperator.Equals,
                                                               String.valueOf( SearchTagActive.valueAsInt( true ) ) ) );
                additionalFilter
                                    .add( new SearchCondition( "useraccounttype", SearchCondition.SearchTermOperator.Equals, type ) );
            }
            SearchResult found = null;
            if( filter != null )
            {
                // the filter's search prefix is prepended to the search term
                found = userManager.search( filter.getSearchPrefix() + searchTerm, additionalFilter, sorting,
                                            10000, searchID );
                // Same prefix-and-filter handling as for groups, with Type.user.
                filter.filterEntries( found.getEntries().iterator(), Type.user );
            }
            else
            {
                found = userManager.search( searchTerm, additionalFilter, sorting, 10000,
                                            searchID );
            }

            // Copies hits in search order and skips repeated IDs.
            for( SearchResultEntry<GUID> entry : (List<SearchResultEntry<GUID>>)(List)found.getEntries() )
            {
                if( candidates.contains( entry.getId() ) )
                {
                    // skip duplicates
                    continue;
                }
                candidates.add( entry.getId() );
                result.add( entry );
            }

            return result;
        }

        @Override
        public ArrayList<SearchResultEntry<GUID>> next()
        {
            return fetchPage();
        }

        /**
         * Mirrors the group source: a group filter suppresses user suggestions, and a user filter
         * narrows the tag set.
         */
        @Override
        public void addSuggestions( @Nonnull ArrayList<SuggestedValue> suggestions, String searchTerm )
        {
            Set<SearchTag> supportedSearchTags = null;
            if( filter != null )
            {
                if( filter.getFilterType() != Type.user )
                {
                    return;
                }
                supportedSearchTags = filter.getSupportedSearchTags();
            }
            addSuggestions( userManager.getSearchEngine(), suggestions, searchTerm, supportedSearchTags );
        }

        /**
         * For active users the group key is the account type name. An inactive user becomes
         * "locked" when the blockingnotice field holds a value and "inactive" otherwise. Users
         * have level 0 and carry no parents or children.
         */
        @Override
        public EntryInfo describe( SearchResultEntry<GUID> entry )
        {
            GUID guid = entry.getId();
            UserAccount user = userManager.getUserAccount( guid );
            String type = user.getAccountType().name();
            if( !user.isActive() )
            {
                if( user.getValue( userManager.getField( "blockingnotice" ) ) != null )
                {
                    type = "locked";
                }
                else
                {
                    type = "inactive";
                }
            }
            Hash hash = new Hash( Type.user, guid );
            return new EntryInfo( hash, type, user.getLastModified(), 0, null, null );
        }
    }

    /**
     * Each element is one page of search hits. The default methods describe a flat source with no
     * names or parents, so the tree sorting in collectPage only applies when isMultiLevel returns
     * true.
     */
    private interface SearchSource extends Iterator<ArrayList<SearchResultEntry<GUID>>>
    {

        void addSuggestions( @Nonnull ArrayList<SuggestedValue> suggestions, String searchTerm );

        /**
         * Asks the engine for up to 13 suggestions for the lowercased term and appends those not
         * already present by equals, so groups and users together can give up to 26 before sorting
         * and trimming.
         */
        default void addSuggestions( @Nonnull IndexSearchEngine<?> searchEngine,
                                     @Nonnull ArrayList<SuggestedValue> suggestions, String searchTerm,
                                     @Nullable Set<SearchTag> filter )
        {
            List<SuggestedValue> values = searchEngine.getSuggestedValues( searchTerm.toLowerCase(), 13, filter );
            for( SuggestedValue value : values )
            {
                if( !suggestions.contains( value ) )
                {
                    suggestions.add( value );
                }
            }
        }

        /**
         * Turns a hit into the hash, group key, stamp, level and optional memberships that
         * collectPage stores.
         */
        EntryInfo describe( SearchResultEntry<GUID> result );

        default boolean isMultiLevel()
        {
            return false;
        }

        default GUID getParentId( GUID guid )
        {
            return null;
        }

        default String getGroupName( GUID guid )
        {
            return null;
        }
    }

    /**
     * Result of one collectPage call: how many entries it added and whether the source still had
     * entries after that.
     */
    private static class PageResult
    {

        private int count;

        private boolean hasMore;

        public PageResult( int count, boolean hasMore )
        {
            this.count = count;
            this.hasMore = hasMore;
        }

        public boolean hasMore()
        {
            return hasMore;
        }

        public int getCount()
        {
            return count;
        }

    }

    /**
     * Per-entry data returned by a source's describe. parents and children are null when not
     * requested or not applicable, and level is the ancestor count for groups and 0 for users.
     */
    private static class EntryInfo
    {
        private Hash hash;

        private String groupKey;

        private long lastModified;

        private int level;

        private List<MemberParent> parents;

        private List<MemberChild> children;

        public EntryInfo( Hash hash, String groupkey, long lastModified, int level,
                          List<MemberParent> parents, List<MemberChild> children )
        {
            this.hash = hash;
            this.groupKey = groupkey;
            this.lastModified = lastModified;
            this.level = level;
            this.parents = parents;
            this.children = children;
        }

        public int getLevel()
        {
            return level;
        }

        public List<MemberParent> getParents()
        {
            return parents;
        }

        public List<MemberChild> getChildren()
        {
            return children;
        }

        public Hash getHash()
        {
            return hash;
        }

        public String getGroupKey()
        {
            return groupKey;
        }

        public long getLastModified()
        {
            return lastModified;
        }
    }

}
