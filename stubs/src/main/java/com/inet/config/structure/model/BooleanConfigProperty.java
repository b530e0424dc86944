// Stand-in of the host program's BooleanConfigProperty (the host is not available; see README.md): a setting shown
// as a check box; its value is "true" or "false".
package com.inet.config.structure.model;

import javax.annotation.Nullable;

public class BooleanConfigProperty extends ConfigProperty {

    /**
     * @param priority the place among the group's settings, lower first
     * @param key the key of the setting
     * @param displayName the label shown
     * @param description the help text, null for none
     * @param defaultValue the value the setting falls back to, null if it has none of its own
     * @param value the current value, "true" or "false"
     */
    public BooleanConfigProperty( int priority, String key, String displayName, @Nullable String description, @Nullable String defaultValue, @Nullable String value ) {
        super( priority, key, displayName, description, defaultValue, value );
    }
}
