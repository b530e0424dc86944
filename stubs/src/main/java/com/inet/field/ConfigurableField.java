// Stand-in of the host program's ConfigurableField (the host is not available; see README.md): a field with a
// description given by its configuration.
package com.inet.field;

public interface ConfigurableField {

    /**
     * @return the description or null
     */
    String getDescription();
}
