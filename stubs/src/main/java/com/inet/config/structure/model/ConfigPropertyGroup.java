// Stand-in of the host program's ConfigPropertyGroup (the host is not available; see README.md): a titled group of
// settings within a configuration category.
package com.inet.config.structure.model;

public class ConfigPropertyGroup {

    private final int priority;

    private final String key;

    private final String displayName;

    /**
     * @param priority the place among the category's groups, lower first
     * @param key the key of the group
     * @param displayName the title shown
     */
    public ConfigPropertyGroup( int priority, String key, String displayName ) {
        this.priority = priority;
        this.key = key;
        this.displayName = displayName;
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
}
