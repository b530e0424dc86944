// Stand-in of the host program's OrSearchExpression (the host is not available; see README.md): matches an entry
// if one of its conditions does; without conditions it matches none.
package com.inet.search.command;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class OrSearchExpression extends SearchCondition {

    private final List<SearchCondition> conditions = new ArrayList<>();

    public OrSearchExpression() {
    }

    @Override
    public void add( SearchCondition condition ) {
        conditions.add( condition );
    }

    @Override
    public boolean matches( String entryKey, Map<String, ? extends Collection<String>> tagValues ) {
        for( SearchCondition condition : conditions ) {
            if( condition.matches( entryKey, tagValues ) ) {
                return true;
            }
        }
        return false;
    }
}
