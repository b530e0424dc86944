// Stand-in of the host program's SelectInputField (the host is not available; see README.md): an input whose
// options are asked from the registered TaskFieldListGenerators by the field's key, as the user types.
package com.inet.taskplanner.server.api.field;

public class SelectInputField extends Field {

    private boolean allowCustomValues;

    private String display;

    /**
     * @param key the property key, also the field id given to TaskFieldListGenerator.getEntriesFor
     * @param label the label
     * @param number a number the caller gives the input; the stand-in gives it no meaning
     */
    public SelectInputField( String key, String label, int number ) {
        super( key, label );
    }

    public boolean isAllowCustomValues() {
        return allowCustomValues;
    }

    /**
     * @param allowCustomValues whether a value that is none of the options is accepted
     */
    public void setAllowCustomValues( boolean allowCustomValues ) {
        this.allowCustomValues = allowCustomValues;
    }

    /**
     * @return the text shown for the current value, or null
     */
    public String getDisplay() {
        return display;
    }

    public void setDisplay( String display ) {
        this.display = display;
    }
}
