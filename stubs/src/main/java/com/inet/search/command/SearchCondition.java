// Stand-in of the host program's SearchCondition (the host is not available; see README.md): a condition on the
// values of one tag of an entry. Values are compared ignoring case.
package com.inet.search.command;

import java.util.Collection;
import java.util.Locale;
import java.util.Map;

public class SearchCondition extends SearchExpression {

    /**
     * How a condition compares.
     */
    public enum SearchTermOperator {
        /** a value of the tag equals the term */
        Equals,
        /** no value of the tag equals the term */
        Unequals,
        /** a value of the tag, or a word of it, starts with the term; an empty term matches every entry with a value */
        StartsWith,
        /** the key of the entry (e.g. its id) equals the term, whatever the tag */
        KeyEquals
    }

    private final String key;

    private final SearchTermOperator operator;

    private final String term;

    /**
     * @param key the tag key
     * @param operator how to compare
     * @param term the term to compare with
     */
    public SearchCondition( String key, SearchTermOperator operator, String term ) {
        this.key = key;
        this.operator = operator;
        this.term = term == null ? "" : term;
    }

    /**
     * @param key the tag key
     * @param operator how to compare
     * @param term the term to compare with, as a number
     */
    public SearchCondition( String key, SearchTermOperator operator, int term ) {
        this( key, operator, String.valueOf( term ) );
    }

    /**
     * For expressions that are made of several conditions.
     */
    protected SearchCondition() {
        this( null, SearchTermOperator.Equals, "" );
    }

    @Override
    public void add( SearchCondition condition ) {
        throw new UnsupportedOperationException( "A single search condition holds no further conditions." );
    }

    @Override
    public boolean matches( String entryKey, Map<String, ? extends Collection<String>> tagValues ) {
        if( operator == SearchTermOperator.KeyEquals ) {
            return term.equals( entryKey );
        }
        Collection<String> values = tagValues.get( key );
        boolean any = false;
        if( values != null ) {
            for( String value : values ) {
                if( value != null && matchesValue( value ) ) {
                    any = true;
                    break;
                }
            }
        }
        return operator == SearchTermOperator.Unequals ? !any : any;
    }

    private boolean matchesValue( String value ) {
        switch( operator ) {
            case StartsWith:
                String lowerValue = value.toLowerCase( Locale.ROOT );
                String lowerTerm = term.toLowerCase( Locale.ROOT );
                for( int i = 0; i <= lowerValue.length() - lowerTerm.length(); i++ ) {
                    // at the start of the value or of a word in it
                    if( ( i == 0 || !Character.isLetterOrDigit( lowerValue.charAt( i - 1 ) ) ) && lowerValue.startsWith( lowerTerm, i ) ) {
                        return true;
                    }
                }
                return false;
            default:
                return value.equalsIgnoreCase( term );
        }
    }
}
