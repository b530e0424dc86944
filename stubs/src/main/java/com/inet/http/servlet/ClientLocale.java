// Stand-in of the host program's ClientLocale (the host is not available; see README.md): the locale of the
// request the current thread serves.
package com.inet.http.servlet;

import java.util.Locale;

public class ClientLocale {

    private static final ThreadLocal<Locale> LOCALE = new ThreadLocal<>();

    public static Locale getThreadLocale() {
        Locale locale = LOCALE.get();
        return locale != null ? locale : Locale.ENGLISH;
    }

    /**
     * Sets the locale of the current thread; the host's request handling calls it.
     * @param locale the locale or null for the default
     */
    public static void setThreadLocale( Locale locale ) {
        LOCALE.set( locale );
    }
}
