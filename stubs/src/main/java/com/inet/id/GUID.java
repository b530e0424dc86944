// Stand-in of the host program's GUID (the host is not available; see README.md): a unique identifier
// of lowercase letters and digits; new ones are 32 hexadecimal digits.
package com.inet.id;

import java.io.Serializable;
import java.util.UUID;

public final class GUID implements Serializable, Comparable<GUID> {

    private final String value;

    /**
     * Parses a GUID from its string form.
     * @param value the string form
     * @throws IllegalArgumentException if the value is no GUID
     */
    public GUID( String value ) {
        if( value == null || !value.matches( "[0-9a-z]{1,64}" ) ) {
            throw new IllegalArgumentException( "Invalid GUID: " + value );
        }
        this.value = value;
    }

    public static GUID generateNew() {
        return new GUID( UUID.randomUUID().toString().replace( "-", "" ) );
    }

    /**
     * @param value the string form, null or empty
     * @return the GUID or null for null or an empty string
     */
    public static GUID valueOf( String value ) {
        return value == null || value.isEmpty() ? null : new GUID( value );
    }

    @Override
    public boolean equals( Object obj ) {
        return obj instanceof GUID && ((GUID)obj).value.equals( value );
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public int compareTo( GUID o ) {
        return value.compareTo( o.value );
    }

    @Override
    public String toString() {
        return value;
    }
}
