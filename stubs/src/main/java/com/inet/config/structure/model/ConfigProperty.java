// Stand-in of the host program's ConfigProperty (the host is not available; see README.md): one setting shown in a
// property group of the configuration, with its current value.
package com.inet.config.structure.model;

import javax.annotation.Nullable;

public abstract class ConfigProperty {

    private final int priority;

    private final String key;

    private final String displayName;

    private final String value;

    /**
     * @param priority the place among the group's settings, lower first
     * @param key the key of the setting
     * @param displayName the label shown
     * @param description the help text, null for none
     * @param defaultValue the value the setting falls back to, null if it has none of its own
     * @param value the current value
     */
    protected ConfigProperty( int priority, String key, String displayName, @Nullable String description, @Nullable String defaultValue, @Nullable String value ) {
        this.priority = priority;
        this.key = key;
        this.displayName = displayName;
        this.value = value;
    }

    public int getPriority() {
        return priority;
    }

    public String getKey() {
        return key;
    }

    public String getDisplayName() {
        return displayName;
    }

    @Nullable
    public String getValue() {
        return value;
    }
}
