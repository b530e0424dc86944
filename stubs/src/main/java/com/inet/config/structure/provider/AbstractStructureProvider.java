// Stand-in of the host program's AbstractStructureProvider (the host is not available; see README.md): the base of
// a structure provider; it translates keys with the messages of the plug-in the provider belongs to.
package com.inet.config.structure.provider;

import java.util.Locale;

import com.inet.classloader.I18nMessages;
import com.inet.http.servlet.ClientLocale;

public abstract class AbstractStructureProvider implements ConfigStructureProvider {

    private I18nMessages messages;

    /**
     * @param settings the circumstances, whose locale is used
     * @param key the message key
     * @return the message in the settings' locale; the key itself if the provider has no messages or they lack it
     */
    protected String translate( ConfigStructureSettings settings, String key ) {
        if( messages == null ) {
            messages = findMessages();
            if( messages == null ) {
                return key;
            }
        }
        Locale previous = ClientLocale.getThreadLocale();
        ClientLocale.setThreadLocale( settings.getLocale() );
        try {
            return messages.getMsg( key );
        } finally {
            ClientLocale.setThreadLocale( previous );
        }
    }

    /**
     * A plug-in keeps its messages in the bundle i18n/LanguageResources of its package. The provider lies in that
     * package or below it, so the nearest such bundle from the provider's package upwards is the plug-in's.
     * @return the messages, null if there is none
     */
    private I18nMessages findMessages() {
        Class<?> owner = getClass();
        ClassLoader loader = owner.getClassLoader();
        String pkg = owner.getPackageName();
        while( !pkg.isEmpty() ) {
            if( loader.getResource( pkg.replace( '.', '/' ) + "/i18n/LanguageResources.properties" ) != null ) {
                return new I18nMessages( pkg + ".i18n.LanguageResources", owner );
            }
            int dot = pkg.lastIndexOf( '.' );
            pkg = dot < 0 ? "" : pkg.substring( 0, dot );
        }
        return null;
    }
}
