// Stand-in of the host program's RequestHandlerBase (the host is not available; see README.md): a handler of the
// web API that answers requests to its path segment; it can pass deeper segments on to further handlers.
package com.inet.plugin.webapi.api.handler;

import java.io.IOException;
import java.util.List;

import javax.annotation.Nullable;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * @param <I> the type of the request data
 * @param <O> the type of the answer
 */
public abstract class RequestHandlerBase<I, O> {

    private final String name;

    /**
     * @param names the path segments the handler answers; the first is its name
     */
    protected RequestHandlerBase( String... names ) {
        if( names.length == 0 ) {
            throw new IllegalArgumentException( "A request handler needs a name" );
        }
        this.name = names[0];
    }

    /**
     * @return the handler's name, the first of its path segments
     */
    public String getName() {
        return name;
    }

    /**
     * @return the key of the handler's help page, null for none
     */
    @Nullable
    public String getHelpPageKey() {
        return null;
    }

    /**
     * Adds a handler for the next path segment. The stand-in host serves the web API from the endpoint annotations
     * (see README.md), not from request handlers, so it keeps none.
     * @param handler the handler; it answers the segments that are its names
     */
    protected void registerRequestHandler( RequestHandlerBase<?, ?> handler ) {
    }

    /**
     * Sets the handler for a next path segment that no added handler answers, e.g. an ID. The stand-in keeps none
     * (see registerRequestHandler).
     * @param handler the handler
     */
    protected void setGenericRequestHandler( RequestHandlerBase<?, ?> handler ) {
    }

    /**
     * Answers a request.
     * @param request the request
     * @param response the response
     * @param data the request data, null if the request has none
     * @param pathTokens the path segments below the handler's own
     * @param isJsonResponse whether the answer is sent as JSON
     * @return the answer, null if the handler wrote the response itself
     * @throws IOException if writing the response fails
     */
    public abstract O handle( HttpServletRequest request, HttpServletResponse response, @Nullable I data, List<String> pathTokens, boolean isJsonResponse ) throws IOException;
}
