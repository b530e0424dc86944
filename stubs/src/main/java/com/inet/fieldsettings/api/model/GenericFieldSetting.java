// Stand-in of the host program's GenericFieldSetting (the host is not available; see README.md): the settings of
// one user field: a field a plug-in registered, or a custom field an administrator added.
package com.inet.fieldsettings.api.model;

import java.util.LinkedHashMap;
import java.util.Map;

import com.inet.fieldsettings.user.UserFieldSettingsManager;

public class GenericFieldSetting {

    /** the property that holds the field's key */
    public static final String PROPERTY_KEY = "fieldsettingsKey";

    /** the property that holds "true" for a custom field, "false" for a registered one */
    public static final String PROPERTY_IS_CUSTOM = "fieldsettingsIsCustom";

    private final String key;

    private final boolean custom;

    /**
     * @param key the key of the field
     * @param custom true for a custom field, false for a registered one
     */
    public GenericFieldSetting( String key, boolean custom ) {
        this.key = key;
        this.custom = custom;
    }

    public String getKey() {
        return key;
    }

    public boolean isCustom() {
        return custom;
    }

    /**
     * @param manager the manager that holds the setting's properties
     * @return the properties of the setting, with its key and nature under PROPERTY_KEY and PROPERTY_IS_CUSTOM
     */
    public Map<String, String> toMap( UserFieldSettingsManager manager ) {
        Map<String, String> map = new LinkedHashMap<>( manager.getProperties( key ) );
        map.put( PROPERTY_KEY, key );
        map.put( PROPERTY_IS_CUSTOM, Boolean.toString( custom ) );
        return map;
    }
}
