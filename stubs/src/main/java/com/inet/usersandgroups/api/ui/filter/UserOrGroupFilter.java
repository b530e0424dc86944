// Stand-in of the host program's UserOrGroupFilter (the host is not available; see README.md): a filter of the
// users and groups list, found by its extension name.
package com.inet.usersandgroups.api.ui.filter;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import com.inet.id.GUID;
import com.inet.plugin.NamedExtension;
import com.inet.search.SearchResultEntry;
import com.inet.search.SearchTag;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.user.UserManager;

public interface UserOrGroupFilter extends NamedExtension {

    /**
     * @return the name shown in the filter list
     */
    String getDisplayName();

    /**
     * @return the sort priority in the filter list
     */
    int getPriority();

    /**
     * @return the search text put in front of the user's search term
     */
    String getSearchPrefix();

    /**
     * @return whether the filter lists users or groups; null for both
     */
    Type getFilterType();

    /**
     * Removes the entries that do not pass the filter.
     * @param entries the entries of a search result
     * @param type whether the entries are users or groups
     */
    void filterEntries( Iterator<SearchResultEntry<GUID>> entries, Type type );

    /**
     * @return true if the filter is offered in the list
     */
    default boolean isApplicable() {
        return true;
    }

    /**
     * @return the search tags whose values are suggested while this filter is set: all tags of the search engine
     *         of the filter type; null if the filter has no type
     */
    default Set<SearchTag> getSupportedSearchTags() {
        Type type = getFilterType();
        if( type == Type.user ) {
            return new HashSet<>( UserManager.getInstance().getSearchEngine().getTags() );
        }
        if( type == Type.group ) {
            return new HashSet<>( UserGroupManager.getInstance().getSearchEngine().getTags() );
        }
        return null;
    }
}
