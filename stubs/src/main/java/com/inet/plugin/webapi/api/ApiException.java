// Stand-in of the host program's ApiException (the host is not available; see README.md): a failed web API
// request, answered with its HTTP status, an error code, a message and details.
package com.inet.plugin.webapi.api;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

public class ApiException extends RuntimeException {

    private final int status;

    private final String code;

    private final List<ApiErrorDetail> details;

    /**
     * @param status the HTTP status
     * @param code the error code
     * @param message the message for the client
     * @param details the details, may be empty
     * @param cause the cause, null for none
     */
    public ApiException( int status, String code, String message, List<ApiErrorDetail> details, @Nullable Throwable cause ) {
        super( message, cause );
        this.status = status;
        this.code = code;
        this.details = new ArrayList<>( details );
    }

    public int getStatus() {
        return status;
    }

    public String getCode() {
        return code;
    }

    public List<ApiErrorDetail> getDetails() {
        return new ArrayList<>( details );
    }

    /**
     * @param code the error code
     * @param message the message
     * @param location the part of the request that is wrong, e.g. "body"
     * @param field the wrong property
     * @return a 400 error with one detail for the property
     */
    public static ApiException badRequest( String code, String message, String location, String field ) {
        return new ApiException( 400, code, message, List.of( new ApiErrorDetail( location, field, code, message ) ), null );
    }

    /**
     * @param code the error code
     * @param message the message
     * @return a 403 error
     */
    public static ApiException forbidden( String code, String message ) {
        return new ApiException( 403, code, message, List.of(), null );
    }

    /**
     * @param code the error code
     * @param message the message
     * @return a 404 error
     */
    public static ApiException notFound( String code, String message ) {
        return new ApiException( 404, code, message, List.of(), null );
    }

    /**
     * @param code the error code
     * @param message the message
     * @return a 409 error
     */
    public static ApiException conflict( String code, String message ) {
        return new ApiException( 409, code, message, List.of(), null );
    }
}
