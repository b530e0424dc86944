/*
 * Describes one form field for the client: its group and field keys, label, description and
 * display type. The current value is attached afterwards through setFieldValue and stays null
 * until then.
 */
package com.inet.usersandgroupsmanager.server.data;

import com.inet.annotations.JsonData;
import com.inet.usersandgroups.api.ui.fields.values.FieldValue;

@JsonData
public class FieldDescription {
    private String groupKey;

    private String fieldKey;

    private String label;

    private String description;

    private String displayType;

    private FieldValue fieldValue;

    public FieldDescription( String groupKey, String fieldKey, String label, String description, String displayType) {
        this.groupKey = groupKey;
        this.fieldKey = fieldKey;
        this.label = label;
        this.description = description;
        this.displayType = displayType;
    }

    /**
     * The value is kept as a separate step, so a description built only from metadata serializes
     * with a null value.
     */
    public void setFieldValue(FieldValue fieldValue) {
        this.fieldValue = fieldValue;
    }
}
