// Stand-in of the host program's TextSearchCommandBuilder (the host is not available; see README.md): turns a
// search text into a search command.
package com.inet.search.command;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import com.inet.search.SearchTag;
import com.inet.search.index.IndexSearchEngine;

/**
 * Each word must match: a word "name:value" that a token matcher of the engine recognizes becomes a condition on that
 * tag; any other word must start a value (or a word of it) of one of the engine's text tags.
 */
public class TextSearchCommandBuilder {

    private final String text;

    private final Collection<SearchTag> tags;

    private final List<TokenMatcher> tokenMatchers;

    /**
     * @param engine the engine whose tags and token matchers apply
     * @param text the search text, may be null
     */
    public TextSearchCommandBuilder( IndexSearchEngine<?> engine, String text ) {
        this( text, engine.getTags(), engine.getTokenMatcher() );
    }

    /**
     * Host-internal: a builder that uses only some of an engine's tags and token matchers.
     * @param text the search text, may be null
     * @param tags the tags plain words are matched against (those of them that are text tags)
     * @param tokenMatchers the recognized "name:value" words
     */
    public TextSearchCommandBuilder( String text, Collection<SearchTag> tags, List<TokenMatcher> tokenMatchers ) {
        this.text = text;
        this.tags = new ArrayList<>( tags );
        this.tokenMatchers = new ArrayList<>( tokenMatchers );
    }

    /**
     * @param locale the locale of the text
     * @return the command; without words it matches every entry
     */
    public SearchCommand build( Locale locale ) {
        AndSearchExpression and = new AndSearchExpression();
        if( text != null ) {
            for( String word : text.trim().toLowerCase( locale ).split( "\\s+" ) ) {
                if( word.isEmpty() ) {
                    continue;
                }
                and.add( conditionOf( word ) );
            }
        }
        return new SearchCommand( and );
    }

    private SearchCondition conditionOf( String word ) {
        for( TokenMatcher matcher : tokenMatchers ) {
            SearchCondition condition = matcher.match( word );
            if( condition != null ) {
                return condition;
            }
        }
        OrSearchExpression or = new OrSearchExpression();
        for( SearchTag tag : tags ) {
            if( tag.isTextSearch() ) {
                or.add( new SearchCondition( tag.getName(), SearchCondition.SearchTermOperator.StartsWith, word ) );
            }
        }
        return or;
    }
}
