// Stand-in of the host program's SearchTag (the host is not available; see README.md): a named property a search
// engine indexes for each entry, e.g. "useraccounttype".
package com.inet.search;

/**
 * A search text can name it as "name:value". Tags are equal if their names are.
 */
public class SearchTag {

    private final String name;

    private final boolean suggestedTag;

    private final boolean textSearch;

    /**
     * @param name the name
     * @param suggestedTag whether the tag is offered to the user as a suggestion
     * @param textSearch whether plain words of a search text are matched against this tag's values
     */
    public SearchTag( String name, boolean suggestedTag, boolean textSearch ) {
        this.name = name;
        this.suggestedTag = suggestedTag;
        this.textSearch = textSearch;
    }

    /**
     * @return the name search conditions and "name:value" words use
     */
    public String getName() {
        return name;
    }

    /**
     * @return whether the tag is offered to the user as a suggestion; the others are only used by programs
     */
    public boolean isSuggestedTag() {
        return suggestedTag;
    }

    /**
     * @return whether plain words of a search text are matched against this tag's values
     */
    public boolean isTextSearch() {
        return textSearch;
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public boolean equals( Object obj ) {
        return obj instanceof SearchTag && ((SearchTag)obj).name.equals( name );
    }
}
