/*
 * Describes one panel of fields for the client. The grouping and panel key are fixed at
 * construction; display name, empty hint, enabled flag and help key are set afterwards. Only the
 * panel key can be read back.
 */
package com.inet.usersandgroupsmanager.server.data;

import com.inet.annotations.JsonData;

@JsonData

public class FieldGroupDescription {

    private Grouping grouping;
    private String panelKey;
    private String displayName;
    private String emptyHint;
    /**
     * Panels start enabled; only an explicit setEnabled(false) disables them.
     */
    private boolean enabled = true;
    private String helpKey;

    public FieldGroupDescription( Grouping grouping, String panelKey ) {
        this.grouping = grouping;
        this.panelKey = panelKey;
    }

    public void setDisplayName( String displayName) {
        this.displayName = displayName;
    }

    public void setEmptyHint( String emptyHint) {
        this.emptyHint = emptyHint;
    }

    public void setEnabled ( boolean enabled) {
        this.enabled = enabled;
    }

    public void setHelpKey( String helpKey) {
        this.helpKey = helpKey;
    }

    public String getPanelKey() {
        return panelKey;
    }
}
