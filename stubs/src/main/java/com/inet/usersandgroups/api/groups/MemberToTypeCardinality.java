// Stand-in of the host program's MemberToTypeCardinality (the host is not available; see README.md): how many
// membership types each member of a group of a type must have.
package com.inet.usersandgroups.api.groups;

public final class MemberToTypeCardinality {

    private final int min;

    private final int max;

    /**
     * @param min the fewest membership types of a member
     * @param max the most membership types of a member, Integer.MAX_VALUE for any number
     */
    public MemberToTypeCardinality( int min, int max ) {
        this.min = min;
        this.max = max;
    }

    /**
     * @param count a number of membership types of one member
     * @return whether a member may have this many
     */
    public boolean isAcceptableNumberOfTypes( int count ) {
        return count >= min && count <= max;
    }

    /**
     * @return "min..max", with "*" for any number
     */
    @Override
    public String toString() {
        return min + ".." + ( max == Integer.MAX_VALUE ? "*" : String.valueOf( max ) );
    }
}
