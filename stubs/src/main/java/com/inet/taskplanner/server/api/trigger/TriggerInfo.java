// Stand-in of the host program's TriggerInfo (the host is not available; see README.md): what the editor shows
// of a kind of trigger: names, icon, inputs and the placeholder keys its event gives.
package com.inet.taskplanner.server.api.trigger;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.inet.taskplanner.server.api.field.Field;

public class TriggerInfo {

    private final String extensionName;

    private final String displayName;

    private final String description;

    private final String id;

    private final List<Field> fields;

    private final List<String> placeholderKeys;

    /**
     * @param extensionName the extension name of the factory
     * @param displayName the name shown
     * @param description the description shown
     * @param icon the icon or null
     * @param id the id of this kind of trigger
     * @param fields the inputs of the editor; copied
     * @param placeholderKeys the keys of the values the trigger gives when it fires; copied
     */
    public TriggerInfo( String extensionName, String displayName, String description, URL icon, String id, List<Field> fields,
                        List<String> placeholderKeys ) {
        this.extensionName = extensionName;
        this.displayName = displayName;
        this.description = description;
        this.id = id;
        this.fields = Collections.unmodifiableList( new ArrayList<>( fields ) );
        this.placeholderKeys = Collections.unmodifiableList( new ArrayList<>( placeholderKeys ) );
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

    public List<String> getPlaceholderKeys() {
        return placeholderKeys;
    }
}
