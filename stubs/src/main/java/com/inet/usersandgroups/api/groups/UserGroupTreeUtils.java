// Stand-in of the host program's UserGroupTreeUtils (the host is not available; see README.md): walks the trees
// of groups.
package com.inet.usersandgroups.api.groups;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class UserGroupTreeUtils {

    /**
     * The groups below one group.
     */
    public static class DescendantGroups {

        private final List<UserGroupInfo> descendants;

        DescendantGroups( List<UserGroupInfo> descendants ) {
            this.descendants = descendants;
        }

        /**
         * @return the groups below the group, level by level
         */
        public List<UserGroupInfo> getDescendantGroups() {
            return descendants;
        }
    }

    /**
     * @param groups the groups to find the descendants of
     * @param allGroups the groups to search the descendants in
     * @param includeGroup whether each list starts with its group itself
     * @return one entry per group
     */
    public static List<DescendantGroups> findDescendantGroups( Set<UserGroupInfo> groups, Set<UserGroupInfo> allGroups, boolean includeGroup ) {
        List<DescendantGroups> result = new ArrayList<>();
        for( UserGroupInfo group : groups ) {
            List<UserGroupInfo> descendants = new ArrayList<>();
            if( includeGroup ) {
                descendants.add( group );
            }
            List<UserGroupInfo> level = List.of( group );
            while( !level.isEmpty() ) {
                List<UserGroupInfo> next = new ArrayList<>();
                for( UserGroupInfo candidate : allGroups ) {
                    for( UserGroupInfo parent : level ) {
                        if( parent.getID().equals( candidate.getParentID() ) && !candidate.getID().equals( group.getID() ) && !descendants.contains( candidate ) ) {
                            next.add( candidate );
                        }
                    }
                }
                descendants.addAll( next );
                level = next;
            }
            result.add( new DescendantGroups( descendants ) );
        }
        return result;
    }
}
