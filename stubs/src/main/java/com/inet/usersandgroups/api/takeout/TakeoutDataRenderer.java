// Stand-in of the host program's TakeoutDataRenderer (the host is not available; see README.md): renders the
// values of one field display type as text for the export of a user account's data; its extension name is the
// display type.
package com.inet.usersandgroups.api.takeout;

import com.inet.plugin.NamedExtension;
import com.inet.usersandgroups.api.ui.fields.values.FieldValue;

public interface TakeoutDataRenderer extends NamedExtension {

    /**
     * @param value the value of a field, or null
     * @return the text, or null or blank for nothing
     */
    String render( FieldValue<?> value );
}
