// Stand-in of the host program's ResultActionInfo (the host is not available; see README.md): what the editor
// shows of a kind of result action: names, icon and inputs.
package com.inet.taskplanner.server.api.action;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.inet.taskplanner.server.api.field.Field;

public class ResultActionInfo {

    private final String extensionName;

    private final String displayName;

    private final String description;

    private final String id;

    private final List<Field> fields;

    /**
     * @param extensionName the extension name of the factory
     * @param displayName the name shown
     * @param description the description shown
     * @param icon the icon or null
     * @param id the id of this kind of action
     * @param fields the inputs of the editor; copied
     */
    public ResultActionInfo( String extensionName, String displayName, String description, URL icon, String id, List<Field> fields ) {
        this.extensionName = extensionName;
        this.displayName = displayName;
        this.description = description;
        this.id = id;
        this.fields = Collections.unmodifiableList( new ArrayList<>( fields ) );
    }

    public String getExtensionName() {
        return extensionName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getDescription() {
        return description;
    }

    public String getId() {
        return id;
    }

    public List<Field> getFields() {
        return fields;
    }
}
