// Stand-in of the host program's AvailableSearchTags (the host is not available; see README.md): a web API handler
// that answers the names of the tags a search engine can search by.
package com.inet.plugin.webapi.api.handler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import com.inet.search.SearchTag;
import com.inet.search.index.IndexSearchEngine;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

public class AvailableSearchTags extends RequestHandlerBase<Void, List<String>> {

    private final Supplier<IndexSearchEngine<?>> engine;

    /**
     * @param engine gives the search engine at the time of each request
     */
    public AvailableSearchTags( Supplier<IndexSearchEngine<?>> engine ) {
        super( "searchtags" );
        this.engine = engine;
    }

    /**
     * @return the names of the engine's tags, sorted
     */
    @Override
    public List<String> handle( HttpServletRequest request, HttpServletResponse response, @Nullable Void data, List<String> pathTokens, boolean isJsonResponse ) throws IOException {
        List<String> names = new ArrayList<>();
        for( SearchTag tag : engine.get().getTags() ) {
            names.add( tag.getName() );
        }
        names.sort( null );
        return names;
    }
}
