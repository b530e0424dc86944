// Stand-in of the host program's LocalizedKey (the host is not available; see README.md): a key with the name
// shown for it.
package com.inet.config.structure.model;

import com.inet.annotations.JsonData;

@JsonData
public class LocalizedKey {

    private String key;

    private String displayName;

    public LocalizedKey( String key, String displayName ) {
        this.key = key;
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }
}
