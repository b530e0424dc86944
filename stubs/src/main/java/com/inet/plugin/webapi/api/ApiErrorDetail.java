// Stand-in of the host program's ApiErrorDetail (the host is not available; see README.md): one finding of a
// failed web API request: where in the request, which property, its error code and message.
package com.inet.plugin.webapi.api;

public class ApiErrorDetail {

    private final String location;

    private final String field;

    /**
     * @param location the part of the request, e.g. "body" or "query"
     * @param field the property within it
     * @param code the error code
     * @param message the message
     */
    public ApiErrorDetail( String location, String field, String code, String message ) {
        this.location = location;
        this.field = field;
    }

    public String getLocation() {
        return location;
    }

    public String getField() {
        return field;
    }
}
