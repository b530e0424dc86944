// Stand-in of the host program's AbstractStructureProvider (the host is not available; see README.md): the base of
// a structure provider; it translates keys with the provider's messages.
package com.inet.config.structure.provider;

import java.util.Locale;

import javax.annotation.Nullable;

import com.inet.classloader.I18nMessages;
import com.inet.http.servlet.ClientLocale;

public abstract class AbstractStructureProvider implements ConfigStructureProvider {

    private final I18nMessages messages;

    /**
     * A provider without messages: translate answers the keys themselves.
     */
    protected AbstractStructureProvider() {
        this( null );
    }

    /**
     * @param messages the messages translate reads, null for none
     */
    protected AbstractStructureProvider( @Nullable I18nMessages messages ) {
        this.messages = messages;
    }

    /**
     * @param settings the circumstances, whose locale is used
     * @param key the message key
     * @return the message in the settings' locale; the key itself if the provider has no messages or lacks it
     */
    protected String translate( ConfigStructureSettings settings, String key ) {
        if( messages == null ) {
            return key;
        }
        Locale previous = ClientLocale.getThreadLocale();
        ClientLocale.setThreadLocale( settings.getLocale() );
        try {
            return messages.getMsg( key );
        } finally {
            ClientLocale.setThreadLocale( previous );
        }
    }
}
