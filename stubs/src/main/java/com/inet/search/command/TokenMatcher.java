// Stand-in of the host program's TokenMatcher (the host is not available; see README.md): recognizes a word of a
// search text of the form "name:value" for one tag and turns it into a condition on that tag.
package com.inet.search.command;

import com.inet.search.SearchTag;

public class TokenMatcher {

    private final SearchTag tag;

    /**
     * @param tag the tag whose "name:value" words this recognizes
     */
    public TokenMatcher( SearchTag tag ) {
        this.tag = tag;
    }

    /**
     * @return whether the tag is offered to the user; the others are only used by programs
     */
    public boolean isSuggestedTag() {
        return tag.isSuggestedTag();
    }

    /**
     * @param token one word of a search text
     * @return the condition the word stands for: the tag's value starts with the part after the colon; null if
     *         the word does not name this tag
     */
    public SearchCondition match( String token ) {
        String prefix = tag.getName() + ":";
        if( token.length() < prefix.length() || !token.regionMatches( true, 0, prefix, 0, prefix.length() ) ) {
            return null;
        }
        return new SearchCondition( tag.getName(), SearchCondition.SearchTermOperator.StartsWith, token.substring( prefix.length() ) );
    }
}
