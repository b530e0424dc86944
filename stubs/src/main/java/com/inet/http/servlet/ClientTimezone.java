// Stand-in of the host program's ClientTimezone (the host is not available; see README.md): the time zone of
// the client; the stand-in host takes the server's.
package com.inet.http.servlet;

import java.util.TimeZone;

public class ClientTimezone {

    public static TimeZone getTimeZone() {
        return TimeZone.getDefault();
    }
}
