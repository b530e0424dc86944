// Stand-in of the host program's ConfigStructureSettings (the host is not available; see README.md): the
// circumstances the configuration's structure is built for: the user's locale and the settings' values.
package com.inet.config.structure.provider;

import java.util.Locale;

import com.inet.config.ConfigKey;

public class ConfigStructureSettings {

    private final Locale locale;

    /**
     * @param locale the locale the structure is shown in
     */
    public ConfigStructureSettings( Locale locale ) {
        this.locale = locale;
    }

    public Locale getLocale() {
        return locale;
    }

    /**
     * @param key a setting
     * @return its current value
     */
    public String getValue( ConfigKey key ) {
        return key.getValue();
    }
}
