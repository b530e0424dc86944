// Stand-in of the host program's FileCombiner (the host is not available; see README.md): joins many client files
// (scripts, styles, templates) into one file the browser loads at once.
package com.inet.file;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.TreeMap;

import com.inet.classloader.I18nMessages;
import com.inet.lib.json.Json;

public class FileCombiner {

    private static final System.Logger LOGGER = System.getLogger( FileCombiner.class.getName() );

    /**
     * A combined file: its parts in the order they were added.
     */
    public static class CombinedFile {

        private final String contentType;

        private final List<Object> parts = new ArrayList<>();

        /**
         * @param contentType the content type of the combined file, e.g. "text/css; charset=utf-8"
         */
        public CombinedFile( String contentType ) {
            this.contentType = contentType;
        }

        public String getContentType() {
            return contentType;
        }

        /**
         * Adds a file, found with Class.getResource: a path with a leading slash is absolute, one without is
         * relative to the package of the class.
         * @param owner the class that finds the file
         * @param path the path of the file
         */
        public synchronized void add( Class<?> owner, String path ) {
            parts.add( new Part( owner, path ) );
        }

        /**
         * Adds the messages of a bundle, in the locale of the request that reads the content, as a script that
         * merges them into the object window.i18n (key to message).
         * @param messages the messages
         */
        public synchronized void addMessages( I18nMessages messages ) {
            parts.add( messages );
        }

        /**
         * Reads all parts and joins them, one line break between two parts. A missing part is logged and
         * skipped.
         * @return the combined content
         */
        public String getContent() {
            List<Object> copy;
            synchronized( this ) {
                copy = new ArrayList<>( parts );
            }
            StringBuilder content = new StringBuilder();
            for( Object part : copy ) {
                String text = part instanceof Part ? ((Part)part).read() : messagesScript( (I18nMessages)part );
                if( text != null ) {
                    content.append( text ).append( '\n' );
                }
            }
            return content.toString();
        }

        private static String messagesScript( I18nMessages messages ) {
            ResourceBundle bundle;
            try {
                bundle = messages.getBundle();
            } catch( MissingResourceException e ) {
                LOGGER.log( System.Logger.Level.WARNING, "Messages missing for a combined file: " + e.getMessage() );
                return null;
            }
            TreeMap<String, String> map = new TreeMap<>();
            for( Enumeration<String> keys = bundle.getKeys(); keys.hasMoreElements(); ) {
                String key = keys.nextElement();
                map.put( key, bundle.getString( key ) );
            }
            return "window.i18n = Object.assign( window.i18n || {}, " + new Json().toJson( map ) + " );";
        }
    }

    /**
     * A file of a combined file.
     */
    private static class Part {

        private final Class<?> owner;

        private final String path;

        Part( Class<?> owner, String path ) {
            this.owner = owner;
            this.path = path;
        }

        /**
         * @return the text of the file, null if it is missing or cannot be read
         */
        String read() {
            URL url = owner.getResource( path );
            if( url == null ) {
                LOGGER.log( System.Logger.Level.WARNING, "Part of a combined file missing: " + path + " (found with " + owner.getName() + ")" );
                return null;
            }
            try( InputStream in = url.openStream() ) {
                return new String( in.readAllBytes(), StandardCharsets.UTF_8 );
            } catch( IOException e ) {
                LOGGER.log( System.Logger.Level.WARNING, "Part of a combined file unreadable: " + url, e );
                return null;
            }
        }
    }
}
