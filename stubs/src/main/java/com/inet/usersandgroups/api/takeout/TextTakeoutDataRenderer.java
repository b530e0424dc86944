// Stand-in of the host program's takeout renderers of plain values (the host is not available; see README.md): renders
// the value of a field of a display type whose value is plain text, a number, a truth value or a list of such, as
// that text; the host's start registers one per such display type.
package com.inet.usersandgroups.api.takeout;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonElement;
import com.inet.lib.json.Json;
import com.inet.usersandgroups.api.ui.fields.values.FieldValue;

public class TextTakeoutDataRenderer implements TakeoutDataRenderer {

    /** the display types whose values are plain, as the host's start registers them */
    public static final String[] DISPLAY_TYPES = { "fieldtype_string", "fieldtype_multiline" };

    private final String displayType;

    /**
     * @param displayType the display type rendered
     */
    public TextTakeoutDataRenderer( String displayType ) {
        this.displayType = displayType;
    }

    @Override
    public String getExtensionName() {
        return displayType;
    }

    /**
     * @return the text of the value; a list's items joined by ", "; null for no value
     */
    @Override
    public String render( FieldValue<?> value ) {
        return value == null || value.getValue() == null ? null : text( new Json().fromJson( value.getValue(), JsonElement.class ) );
    }

    private static String text( JsonElement element ) {
        if( element == null || element.isJsonNull() ) {
            return null;
        }
        if( element.isJsonPrimitive() ) {
            return element.getAsString();
        }
        if( element.isJsonArray() ) {
            List<String> items = new ArrayList<>();
            for( JsonElement item : element.getAsJsonArray() ) {
                String text = text( item );
                if( text != null ) {
                    items.add( text );
                }
            }
            return String.join( ", ", items );
        }
        return element.toString();
    }
}
