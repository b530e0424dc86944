// Stand-in of the host program's FieldValue (the host is not available; see README.md): the value of a user or
// group field as sent to the browser, in JSON form, with its enabled and preview flags.
package com.inet.usersandgroups.api.ui.fields.values;

import com.inet.annotations.JsonData;

/**
 * @param <T> the type of the value the JSON text holds
 */
@JsonData
public class FieldValue<T> {

    private String value;

    private boolean enabled = true;

    private boolean visibleInPreview = true;

    /**
     * @param value the value as JSON text
     */
    public FieldValue( String value ) {
        this.value = value;
    }

    /**
     * @return the value as JSON text
     */
    public String getValue() {
        return value;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * @param enabled false if the value may not be edited
     */
    public void setEnabled( boolean enabled ) {
        this.enabled = enabled;
    }

    /**
     * @param visibleInPreview whether the value is shown in the preview of the entry
     */
    public void setVisibleInPreview( boolean visibleInPreview ) {
        this.visibleInPreview = visibleInPreview;
    }
}
