// Stand-in of the host program's ConfigValidationMsg (the host is not available; see README.md): a finding of the
// validation of entered settings, for the setting of the given key.
package com.inet.config.structure.model;

public class ConfigValidationMsg {

    private final String key;

    private final String message;

    /**
     * @param key the key of the setting the finding is about
     * @param message the text shown
     */
    public ConfigValidationMsg( String key, String message ) {
        this.key = key;
        this.message = message;
    }

    public String getKey() {
        return key;
    }

    public String getMessage() {
        return message;
    }
}
