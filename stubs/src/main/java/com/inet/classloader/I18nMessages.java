// Stand-in of the host program's I18nMessages (the host is not available; see README.md): the messages of a
// .properties bundle in the locale of the current request, formatted with MessageFormat.
package com.inet.classloader;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import com.inet.http.servlet.ClientLocale;

public class I18nMessages {

    private final String bundleName;

    private final ClassLoader loader;

    public I18nMessages( String bundleName, Class<?> owner ) {
        this.bundleName = bundleName;
        this.loader = owner.getClassLoader();
    }

    /**
     * @return the bundle in the locale of the current request
     * @throws MissingResourceException if the bundle is missing
     */
    public ResourceBundle getBundle() {
        return ResourceBundle.getBundle( bundleName, ClientLocale.getThreadLocale(), loader, ResourceBundle.Control.getNoFallbackControl( ResourceBundle.Control.FORMAT_PROPERTIES ) );
    }

    /**
     * @param key the message key
     * @param args the arguments for the placeholders {0}, {1}, ...
     * @return the message; the key itself if the bundle lacks it
     */
    public String getMsg( String key, Object... args ) {
        String msg;
        try {
            msg = getBundle().getString( key );
        } catch( MissingResourceException e ) {
            return key;
        }
        if( args == null || args.length == 0 ) {
            return msg;
        }
        return new MessageFormat( msg, ClientLocale.getThreadLocale() ).format( args );
    }
}
