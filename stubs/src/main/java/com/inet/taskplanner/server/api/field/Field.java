// Stand-in of the host program's task planner Field (the host is not available; see README.md): one input of a
// task part's editor, with its key, label, value and the conditions under which it is shown.
package com.inet.taskplanner.server.api.field;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class Field {

    private final String key;

    private final String label;

    private String value;

    private List<FieldCondition> conditions = Collections.emptyList();

    /**
     * @param key the property key the input's value is stored under
     * @param label the label shown to the user
     */
    protected Field( String key, String label ) {
        this.key = key;
        this.label = label;
    }

    public String getKey() {
        return key;
    }

    public String getLabel() {
        return label;
    }

    /**
     * @return the preset value or null
     */
    public String getValue() {
        return value;
    }

    public void setValue( String value ) {
        this.value = value;
    }

    public List<FieldCondition> getConditions() {
        return conditions;
    }

    /**
     * @param conditions the input is shown if one of these is met (shown always if empty); copied
     */
    public void setConditions( List<FieldCondition> conditions ) {
        this.conditions = Collections.unmodifiableList( new ArrayList<>( conditions ) );
    }
}
