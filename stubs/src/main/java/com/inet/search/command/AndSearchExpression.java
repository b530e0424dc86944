// Stand-in of the host program's AndSearchExpression (the host is not available; see README.md): matches an
// entry if all of its parts do; without parts it matches every entry.
package com.inet.search.command;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class AndSearchExpression extends SearchExpression {

    private final List<SearchExpression> parts = new ArrayList<>();

    public AndSearchExpression() {
    }

    @Override
    public void add( SearchCondition condition ) {
        parts.add( condition );
    }

    void addExpression( SearchExpression expression ) {
        parts.add( expression );
    }

    @Override
    public boolean matches( String entryKey, Map<String, ? extends Collection<String>> tagValues ) {
        for( SearchExpression part : parts ) {
            if( !part.matches( entryKey, tagValues ) ) {
                return false;
            }
        }
        return true;
    }
}
