// Stand-in of the host program's FieldCondition (the host is not available; see README.md): a condition on the
// value of another input under which an input is shown.
package com.inet.taskplanner.server.api.field;

public class FieldCondition {

    /** how the other input's value is compared */
    public enum OP {
        equals, notequal, startswith
    }

    private final String fieldKey;

    private final OP op;

    private final String value;

    private FieldCondition( String fieldKey, OP op, String value ) {
        this.fieldKey = fieldKey;
        this.op = op;
        this.value = value;
    }

    /**
     * @param field the input whose value is compared
     * @param op the comparison
     * @param value the value compared with
     * @return the condition that shows an input while the comparison holds
     */
    public static FieldCondition visible( Field field, OP op, String value ) {
        return new FieldCondition( field.getKey(), op, value );
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public OP getOp() {
        return op;
    }

    public String getValue() {
        return value;
    }
}
