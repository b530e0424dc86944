// Stand-in of the host program's StringFunctions (the host is not available; see README.md).
package com.inet.lib.util;

public class StringFunctions {

    public static boolean isEmpty( String str ) {
        return str == null || str.isEmpty();
    }

    public static String encodeHTML( String str ) {
        if( str == null ) {
            return null;
        }
        StringBuilder builder = new StringBuilder( str.length() );
        for( char c : str.toCharArray() ) {
            switch( c ) {
                case '<': builder.append( "&lt;" ); break;
                case '>': builder.append( "&gt;" ); break;
                case '&': builder.append( "&amp;" ); break;
                case '"': builder.append( "&quot;" ); break;
                case '\'': builder.append( "&#39;" ); break;
                default: builder.append( c );
            }
        }
        return builder.toString();
    }
}
