// Stand-in of the host program's RequestHandlerWithGUIDPathToken (the host is not available; see README.md): a web
// API handler for a path segment that is the GUID of an object, e.g. .../users/<id>.
package com.inet.plugin.webapi.api.handler;

import java.io.IOException;
import java.util.List;

import javax.annotation.Nullable;

import com.inet.http.ClientMessageException;
import com.inet.id.GUID;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * @param <I> the type of the request data
 * @param <O> the type of the answer
 */
public abstract class RequestHandlerWithGUIDPathToken<I, O> extends RequestHandlerBase<I, O> {

    /**
     * @param names the handler's names; the first is its name
     */
    protected RequestHandlerWithGUIDPathToken( String... names ) {
        super( names );
    }

    /**
     * Reads the first path segment as a GUID and passes the request on.
     * @throws ClientMessageException if the segment is not a GUID
     */
    @Override
    public final O handle( HttpServletRequest request, HttpServletResponse response, @Nullable I data, List<String> pathTokens, boolean isJsonResponse ) throws IOException {
        GUID id = null;
        if( !pathTokens.isEmpty() ) {
            try {
                id = new GUID( pathTokens.get( 0 ) );
            } catch( IllegalArgumentException e ) {
                throw new ClientMessageException( "Not an ID: " + pathTokens.get( 0 ), e );
            }
        }
        return handle( request, response, data, id, isJsonResponse );
    }

    /**
     * Answers a request for one object.
     * @param request the request
     * @param response the response
     * @param data the request data, null if the request has none
     * @param id the GUID of the path segment, null if the path has none
     * @param isJsonResponse whether the answer is sent as JSON
     * @return the answer, null if the handler wrote the response itself
     * @throws IOException if writing the response fails
     */
    public abstract O handle( HttpServletRequest request, HttpServletResponse response, @Nullable I data, @Nullable GUID id, boolean isJsonResponse ) throws IOException;
}
