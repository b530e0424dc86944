// Stand-in of the host program's SuggestedValue (the host is not available; see README.md): a completion
// offered for a typed search text: either a tag ("key:") or a value. Ordered tags first, then by name.
package com.inet.search;

import java.util.Objects;

public class SuggestedValue implements Comparable<SuggestedValue> {

    /**
     * The kind of a suggestion.
     */
    public enum SuggestedValueType {
        /** a tag, to be completed by a value */
        TAG,
        /** a value to search for */
        VALUE
    }

    private final SuggestedValueType type;

    private final String key;

    private final String displayName;

    /**
     * @param type tag or value
     * @param key the text that replaces the typed text, e.g. "email:" or "email:a@b.c"
     * @param displayName the text shown for the suggestion
     */
    public SuggestedValue( SuggestedValueType type, String key, String displayName ) {
        this.type = type;
        this.key = key;
        this.displayName = displayName;
    }

    public SuggestedValueType getType() {
        return type;
    }

    /**
     * @return the text that replaces the typed text
     */
    public String getKey() {
        return key;
    }

    public String getDisplayName() {
        return displayName;
    }

    @Override
    public int compareTo( SuggestedValue o ) {
        int result = type.compareTo( o.type );
        if( result == 0 ) {
            result = displayName.compareToIgnoreCase( o.displayName );
        }
        return result != 0 ? result : key.compareTo( o.key );
    }

    /**
     * Equal if type and key are.
     */
    @Override
    public boolean equals( Object obj ) {
        return obj instanceof SuggestedValue && ((SuggestedValue)obj).type == type && ((SuggestedValue)obj).key.equals( key );
    }

    @Override
    public int hashCode() {
        return Objects.hash( type, key );
    }
}
