// Stand-in of the host program's SuggestedEntry (the host is not available; see README.md): a suggested value of
// a search, as sent to the browser.
package com.inet.remote.gui.shared.model;

import com.inet.annotations.JsonData;
import com.inet.search.SuggestedValue;

@JsonData
public class SuggestedEntry {

    private String key;

    private String displayName;

    private String type;

    /**
     * @param value the suggestion
     */
    public SuggestedEntry( SuggestedValue value ) {
        this.key = value.getKey();
        this.displayName = value.getDisplayName();
        this.type = value.getType().name();
    }
}
