// Stand-in of the host program's RequestHandlerBase (the host is not available; see README.md): a handler of the
// web API that answers requests to its path segment; it can pass deeper segments on to further handlers.
package com.inet.plugin.webapi.api.handler;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * @param <I> the type of the request data
 * @param <O> the type of the answer
 */
public abstract class RequestHandlerBase<I, O> {

    private final List<String> names;

    private final Map<String, RequestHandlerBase<?, ?>> handlers = new LinkedHashMap<>();

    private RequestHandlerBase<?, ?> genericHandler;

    /**
     * @param names the path segments the handler answers; the first is its name
     */
    protected RequestHandlerBase( String... names ) {
        if( names.length == 0 ) {
            throw new IllegalArgumentException( "A request handler needs a name" );
        }
        this.names = List.of( names );
    }

    /**
     * @return the handler's name, the first of its path segments
     */
    public String getName() {
        return names.get( 0 );
    }

    /**
     * @return the path segments the handler answers
     */
    public List<String> getNames() {
        return names;
    }

    /**
     * @return the key of the handler's help page, null for none
     */
    @Nullable
    public String getHelpPageKey() {
        return null;
    }

    /**
     * Adds a handler for the next path segment.
     * @param handler the handler; it answers the segments that are its names
     */
    protected void registerRequestHandler( RequestHandlerBase<?, ?> handler ) {
        synchronized( handlers ) {
            for( String name : handler.getNames() ) {
                handlers.put( name, handler );
            }
        }
    }

    /**
     * Sets the handler for a next path segment that no added handler answers, e.g. an ID.
     * @param handler the handler
     */
    protected void setGenericRequestHandler( RequestHandlerBase<?, ?> handler ) {
        this.genericHandler = handler;
    }

    /**
     * Host-internal: the handler for the next path segment.
     * @param pathToken the segment
     * @return the added handler of this name, else the generic handler, else null
     */
    @Nullable
    public RequestHandlerBase<?, ?> getRequestHandler( String pathToken ) {
        synchronized( handlers ) {
            RequestHandlerBase<?, ?> handler = handlers.get( pathToken );
            return handler != null ? handler : genericHandler;
        }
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
