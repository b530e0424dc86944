// Stand-in of the host program's SelectOption (the host is not available; see README.md): one option of a
// select field; the path and level place it in a tree of options.
package com.inet.field;

import com.inet.annotations.JsonData;

@JsonData
public class SelectOption {

    private String value;

    private String label;

    private String path;

    private int level;

    public SelectOption( String value, String label ) {
        this( value, label, null, 0 );
    }

    public SelectOption( String value, String label, String path, int level ) {
        this.value = value;
        this.label = label;
        this.path = path;
        this.level = level;
    }

    public String getValue() {
        return value;
    }

    public String getLabel() {
        return label;
    }

    public String getPath() {
        return path;
    }

    public int getLevel() {
        return level;
    }
}
