// Stand-in of the host program's IndexSearchEngine (the host is not available; see README.md): searches the
// entries of a store by their tag values.
package com.inet.search.index;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.function.Supplier;

import com.inet.http.servlet.ClientLocale;
import com.inet.search.SearchResult;
import com.inet.search.SearchResultEntry;
import com.inet.search.SearchTag;
import com.inet.search.SuggestedValue;
import com.inet.search.SuggestedValue.SuggestedValueType;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchExpression;
import com.inet.search.command.SearchID;
import com.inet.search.command.TextSearchCommandBuilder;
import com.inet.search.command.TokenMatcher;

/**
 * The stand-in keeps no index: each search reads the current values of every entry from the store and matches them.
 * @param <T> the type of the entry keys
 */
public class IndexSearchEngine<T> {

    /**
     * Host-internal: what the engine knows of one entry, its tag values and the two lines of a hit.
     */
    public static final class IndexEntry {

        private final Map<String, List<String>> values = new LinkedHashMap<>();

        private final String firstLine;

        private final String secondLine;

        /**
         * @param firstLine the main line of a hit, e.g. the name
         * @param secondLine the additional line, may be null
         */
        public IndexEntry( String firstLine, String secondLine ) {
            this.firstLine = firstLine;
            this.secondLine = secondLine;
        }

        /**
         * @param tagKey a tag key
         * @param tagValues values of the entry for the tag; null values are left out
         * @return this
         */
        public IndexEntry add( String tagKey, String... tagValues ) {
            List<String> list = values.computeIfAbsent( tagKey, k -> new ArrayList<>() );
            for( String value : tagValues ) {
                if( value != null ) {
                    list.add( value );
                }
            }
            return this;
        }
    }

    /**
     * Host-internal: decides which entries may give suggested values, and how many.
     * @param <T> the type of the entry keys
     */
    public abstract static class SuggestedValuesFilter<T> {

        private final int maxCount;

        private final Set<SearchTag> tags;

        /**
         * @param maxCount the most value suggestions
         * @param tags the tags to suggest from (those of them the engine offers to the user); null for all
         */
        protected SuggestedValuesFilter( int maxCount, Set<SearchTag> tags ) {
            this.maxCount = maxCount;
            this.tags = tags;
        }

        /**
         * @param key the key of an entry
         * @return whether the entry's values may be suggested
         */
        public abstract boolean accept( T key );
    }

    private final List<SearchTag> tags;

    private final Supplier<? extends Collection<T>> keys;

    private final Function<T, IndexEntry> indexer;

    /**
     * Host-internal.
     * @param tags the tags of the entries
     * @param keys gives the keys of all entries of the store
     * @param indexer gives the values of an entry; null if it no longer exists
     */
    public IndexSearchEngine( List<SearchTag> tags, Supplier<? extends Collection<T>> keys, Function<T, IndexEntry> indexer ) {
        this.tags = new ArrayList<>( tags );
        this.keys = keys;
        this.indexer = indexer;
    }

    /**
     * @return a new list of the engine's tags
     */
    public Collection<SearchTag> getTags() {
        return new ArrayList<>( tags );
    }

    /**
     * @return a new list with one matcher of "name:value" words per tag
     */
    public List<TokenMatcher> getTokenMatcher() {
        List<TokenMatcher> list = new ArrayList<>();
        for( SearchTag tag : tags ) {
            list.add( new TokenMatcher( tag ) );
        }
        return list;
    }

    /**
     * @param command what to search for
     * @return the keys of the matching entries, in the order of a search result
     */
    public Set<T> simpleSearch( SearchCommand command ) {
        Set<T> result = new LinkedHashSet<>();
        for( SearchResultEntry<T> entry : search( command ).getEntries() ) {
            result.add( entry.getId() );
        }
        return result;
    }

    /**
     * @param command what to search for
     * @return the matching entries, ordered by their first line
     */
    public SearchResult<T> search( SearchCommand command ) {
        return find( List.of( command.getSearchExpression() ), List.of(), Integer.MAX_VALUE );
    }

    /**
     * Host-internal: the search of the stores.
     * @param text a search text (see TextSearchCommandBuilder), may be null
     * @param conditions conditions every hit must match as well
     * @param sortTags tag keys to order the hits by, before their first line
     * @param maxCount the most hits
     * @param id names the search; not used by the stand-in
     * @param textTags the tags the plain words of the text are matched against; null for all
     * @param tokenMatchers the recognized "name:value" words of the text; null for all
     * @return the hits
     */
    public SearchResult<T> search( String text, List<? extends SearchCondition> conditions, List<String> sortTags, int maxCount, SearchID id,
                                   Collection<SearchTag> textTags, List<TokenMatcher> tokenMatchers ) {
        Locale locale = ClientLocale.getThreadLocale();
        SearchCommand command = new TextSearchCommandBuilder( text, textTags != null ? textTags : tags,
                                                              tokenMatchers != null ? tokenMatchers : getTokenMatcher() ).build( locale );
        List<SearchExpression> expressions = new ArrayList<>();
        expressions.add( command.getSearchExpression() );
        if( conditions != null ) {
            expressions.addAll( conditions );
        }
        return find( expressions, sortTags == null ? List.of() : sortTags, maxCount );
    }

    private SearchResult<T> find( List<SearchExpression> expressions, List<String> sortTags, int maxCount ) {
        List<Hit<T>> hits = new ArrayList<>();
        for( T key : new ArrayList<>( keys.get() ) ) {
            IndexEntry entry = indexer.apply( key );
            if( entry == null ) {
                continue;
            }
            boolean matches = true;
            for( SearchExpression expression : expressions ) {
                if( !expression.matches( key.toString(), entry.values ) ) {
                    matches = false;
                    break;
                }
            }
            if( matches ) {
                hits.add( new Hit<>( key, entry ) );
            }
        }
        Collator collator = Collator.getInstance( ClientLocale.getThreadLocale() );
        Comparator<String> text = ( a, b ) -> collator.compare( a == null ? "" : a, b == null ? "" : b );
        Comparator<Hit<T>> order = null;
        for( String sortTag : sortTags ) {
            Comparator<Hit<T>> byTag = Comparator.comparing( hit -> hit.first( sortTag ), text );
            order = order == null ? byTag : order.thenComparing( byTag );
        }
        Comparator<Hit<T>> byLine = Comparator.comparing( hit -> hit.entry.firstLine, text );
        order = order == null ? byLine : order.thenComparing( byLine );
        hits.sort( order.thenComparing( hit -> hit.key.toString() ) );

        List<SearchResultEntry<T>> entries = new ArrayList<>();
        for( Hit<T> hit : hits ) {
            if( entries.size() >= maxCount ) {
                break;
            }
            entries.add( new SearchResultEntry<>( hit.key, hit.entry.firstLine, hit.entry.secondLine ) );
        }
        return new SearchResult<>( entries );
    }

    /**
     * Suggests completions of a typed text: for "name:part" the values of that tag that start with the part; else
     * the tags whose key starts with the text and the values of text tags that start with it.
     * @param text the typed text
     * @param maxCount the most value suggestions
     * @param suggestTags the tags to suggest from (those of them the engine offers to the user); null for all
     * @return the suggestions, ordered
     */
    public List<SuggestedValue> getSuggestedValues( String text, int maxCount, Set<SearchTag> suggestTags ) {
        return suggest( text, maxCount, suggestTags, key -> true );
    }

    /**
     * @param text the typed text
     * @param filter which entries may give values, and how many
     * @return the suggestions, ordered
     */
    public List<SuggestedValue> getSuggestedValues( String text, SuggestedValuesFilter<? super T> filter ) {
        return suggest( text, filter.maxCount, filter.tags, filter::accept );
    }

    private List<SuggestedValue> suggest( String text, int maxCount, Set<SearchTag> suggestTags, java.util.function.Predicate<T> accept ) {
        String typed = text == null ? "" : text.trim().toLowerCase( Locale.ROOT );
        List<SearchTag> allowed = new ArrayList<>();
        for( SearchTag tag : tags ) {
            if( tag.isSuggestedTag() && ( suggestTags == null || suggestTags.contains( tag ) ) ) {
                allowed.add( tag );
            }
        }
        List<SuggestedValue> result = new ArrayList<>();
        Set<SuggestedValue> values = new TreeSet<>();
        int colon = typed.indexOf( ':' );
        SearchTag valueTag = null;
        String part = typed;
        if( colon > 0 ) {
            for( SearchTag tag : allowed ) {
                if( tag.getName().equalsIgnoreCase( typed.substring( 0, colon ) ) ) {
                    valueTag = tag;
                }
            }
            if( valueTag == null ) {
                return result;
            }
            part = typed.substring( colon + 1 );
        } else {
            for( SearchTag tag : allowed ) {
                if( tag.getName().startsWith( typed ) ) {
                    result.add( new SuggestedValue( SuggestedValueType.TAG, tag.getName() + ":", tag.getName() ) );
                }
            }
        }
        SearchCondition startsWith = new SearchCondition( "value", SearchCondition.SearchTermOperator.StartsWith, part );
        for( T key : new ArrayList<>( keys.get() ) ) {
            IndexEntry entry = accept.test( key ) ? indexer.apply( key ) : null;
            if( entry == null ) {
                continue;
            }
            for( SearchTag tag : allowed ) {
                if( valueTag != null ? tag != valueTag : !tag.isTextSearch() ) {
                    continue;
                }
                for( String value : entry.values.getOrDefault( tag.getName(), List.of() ) ) {
                    // an entry is not suggested by its own key
                    if( value.equals( key.toString() ) || !startsWith.matches( key.toString(), Map.of( "value", List.of( value ) ) ) ) {
                        continue;
                    }
                    values.add( new SuggestedValue( SuggestedValueType.VALUE, valueTag != null ? tag.getName() + ":" + value : value, value ) );
                }
            }
        }
        for( SuggestedValue value : values ) {
            if( result.size() - countTags( result ) >= maxCount ) {
                break;
            }
            result.add( value );
        }
        result.sort( Comparator.naturalOrder() );
        return result;
    }

    private static int countTags( List<SuggestedValue> list ) {
        int count = 0;
        for( SuggestedValue value : list ) {
            if( value.getType() == SuggestedValueType.TAG ) {
                count++;
            }
        }
        return count;
    }

    /**
     * A matching entry while the hits are ordered.
     */
    private static final class Hit<T> {

        private final T key;

        private final IndexEntry entry;

        private Hit( T key, IndexEntry entry ) {
            this.key = key;
            this.entry = entry;
        }

        private String first( String tagKey ) {
            List<String> values = entry.values.get( tagKey );
            return values == null || values.isEmpty() ? null : values.get( 0 );
        }
    }
}
