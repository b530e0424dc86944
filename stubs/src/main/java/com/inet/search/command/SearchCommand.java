// Stand-in of the host program's SearchCommand (the host is not available; see README.md): what to search for;
// an entry matches if all of the command's expressions do.
package com.inet.search.command;

public class SearchCommand {

    private final AndSearchExpression expression;

    /**
     * @param expressions the expressions an entry must all match
     */
    public SearchCommand( SearchExpression... expressions ) {
        if( expressions.length == 1 && expressions[0] instanceof AndSearchExpression ) {
            expression = (AndSearchExpression)expressions[0];
        } else {
            expression = new AndSearchExpression();
            for( SearchExpression part : expressions ) {
                expression.addExpression( part );
            }
        }
    }

    /**
     * @return the expression an entry must match; conditions added to it narrow the search
     */
    public SearchExpression getSearchExpression() {
        return expression;
    }

    /**
     * @param id names the search; the stand-in engine searches anew each time and does not keep it
     */
    public void setID( SearchID id ) {
        // nothing to keep
    }
}
