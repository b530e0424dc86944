// Stand-in of the host program's UserFieldSettingsManager (the host is not available; see README.md): holds the
// settings of the user fields in memory: those of the fields plug-ins register as UserField extensions, and the
// custom fields an administrator adds, changes and deletes.
package com.inet.fieldsettings.user;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.fieldsettings.api.model.GenericFieldSetting;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.UserField;

public class UserFieldSettingsManager {

    private static final UserFieldSettingsManager INSTANCE = new UserFieldSettingsManager();

    private static final Pattern KEY_PATTERN = Pattern.compile( "[A-Za-z0-9_.-]{1,64}" );

    /** the stored properties by field key, for registered and custom fields */
    private Map<String, Map<String, String>> properties = new LinkedHashMap<>();

    private Set<String> customKeys = new LinkedHashSet<>();

    public static UserFieldSettingsManager getInstance() {
        return INSTANCE;
    }

    /**
     * @return the settings of the registered fields, then those of the custom fields, each in the order they came
     */
    public synchronized List<GenericFieldSetting> getSettings() {
        List<GenericFieldSetting> settings = new ArrayList<>();
        for( String key : registeredKeys() ) {
            if( !customKeys.contains( key ) ) {
                settings.add( new GenericFieldSetting( key, false ) );
            }
        }
        for( String key : customKeys ) {
            settings.add( new GenericFieldSetting( key, true ) );
        }
        return settings;
    }

    /**
     * @param key the key of a field
     * @return its setting or null if no field has this key
     */
    @Nullable
    public synchronized GenericFieldSetting getSetting( String key ) {
        if( customKeys.contains( key ) ) {
            return new GenericFieldSetting( key, true );
        }
        return registeredKeys().contains( key ) ? new GenericFieldSetting( key, false ) : null;
    }

    /**
     * Host-internal, for GenericFieldSetting.toMap.
     * @param key the key of a field
     * @return a copy of its stored properties, empty if none are stored
     */
    public synchronized Map<String, String> getProperties( String key ) {
        return new LinkedHashMap<>( properties.getOrDefault( key, Map.of() ) );
    }

    /**
     * Checks the properties of a setting.
     * @param key the key of the field
     * @param settingProperties the properties
     * @param checkKeyUpdateConstraints true for a new field, whose key must not be taken yet
     * @return the findings, empty if the properties are valid; each names the property it is about
     */
    public synchronized List<ConfigValidationMsg> validate( @Nullable String key, Map<String, String> settingProperties, boolean checkKeyUpdateConstraints ) {
        List<ConfigValidationMsg> messages = new ArrayList<>();
        if( key == null || key.isEmpty() ) {
            messages.add( new ConfigValidationMsg( GenericFieldSetting.PROPERTY_KEY, "The key is missing." ) );
        } else if( !KEY_PATTERN.matcher( key ).matches() ) {
            messages.add( new ConfigValidationMsg( GenericFieldSetting.PROPERTY_KEY, "The key may have up to 64 letters, digits, '_', '.' and '-'." ) );
        } else if( checkKeyUpdateConstraints && getSetting( key ) != null ) {
            messages.add( new ConfigValidationMsg( GenericFieldSetting.PROPERTY_KEY, "A field with this key exists." ) );
        }
        String propertyKey = settingProperties.get( GenericFieldSetting.PROPERTY_KEY );
        if( propertyKey != null && !propertyKey.equals( key ) ) {
            messages.add( new ConfigValidationMsg( GenericFieldSetting.PROPERTY_KEY, "The key property differs from the key." ) );
        }
        String custom = settingProperties.get( GenericFieldSetting.PROPERTY_IS_CUSTOM );
        if( custom != null && !custom.equals( "true" ) && !custom.equals( "false" ) ) {
            messages.add( new ConfigValidationMsg( GenericFieldSetting.PROPERTY_IS_CUSTOM, "The value must be true or false." ) );
        }
        for( Map.Entry<String, String> entry : settingProperties.entrySet() ) {
            if( entry.getKey() == null || entry.getKey().isEmpty() || entry.getValue() == null ) {
                messages.add( new ConfigValidationMsg( String.valueOf( entry.getKey() ), "A property needs a name and a value." ) );
            }
        }
        return messages;
    }

    /**
     * @param key the key of the new custom field
     * @param settingProperties its properties
     * @throws IllegalArgumentException if the properties are not valid or the key is taken
     */
    public synchronized void addNewCustomField( String key, Map<String, String> settingProperties ) {
        List<ConfigValidationMsg> messages = validate( key, settingProperties, true );
        if( !messages.isEmpty() || "false".equals( settingProperties.get( GenericFieldSetting.PROPERTY_IS_CUSTOM ) ) ) {
            throw new IllegalArgumentException( "Invalid custom field " + key + ": " + describe( messages ) );
        }
        customKeys.add( key );
        properties.put( key, new LinkedHashMap<>( settingProperties ) );
    }

    /**
     * Replaces the properties of a field.
     * @param key the key of the field
     * @param settingProperties its new properties
     * @throws IllegalArgumentException if no field has the key, the properties are not valid or would change the
     *             field's nature
     */
    public synchronized void updateSetting( String key, Map<String, String> settingProperties ) {
        GenericFieldSetting setting = getSetting( key );
        if( setting == null ) {
            throw new IllegalArgumentException( "No user field " + key );
        }
        List<ConfigValidationMsg> messages = validate( key, settingProperties, false );
        String custom = settingProperties.get( GenericFieldSetting.PROPERTY_IS_CUSTOM );
        if( !messages.isEmpty() || (custom != null && !custom.equals( Boolean.toString( setting.isCustom() ) )) ) {
            throw new IllegalArgumentException( "Invalid settings for user field " + key + ": " + describe( messages ) );
        }
        properties.put( key, new LinkedHashMap<>( settingProperties ) );
    }

    /**
     * @param key the key of a custom field
     * @throws IllegalArgumentException if no custom field has the key
     */
    public synchronized void deleteCustomSetting( String key ) {
        if( !customKeys.remove( key ) ) {
            throw new IllegalArgumentException( "No custom user field " + key );
        }
        properties.remove( key );
    }

    /**
     * Runs changes as one: if a change fails, all changes of the batch are undone.
     * @param modification the changes
     * @throws RuntimeException what the changes throw, after undoing them
     */
    public synchronized void doBatchModification( Runnable modification ) {
        Map<String, Map<String, String>> savedProperties = new LinkedHashMap<>();
        properties.forEach( ( key, value ) -> savedProperties.put( key, new LinkedHashMap<>( value ) ) );
        Set<String> savedCustomKeys = new LinkedHashSet<>( customKeys );
        try {
            modification.run();
        } catch( RuntimeException | Error e ) {
            properties = savedProperties;
            customKeys = savedCustomKeys;
            throw e;
        }
    }

    /**
     * @return the keys of the user fields registered with the ServerPluginManager
     */
    private static Set<String> registeredKeys() {
        Set<String> keys = new LinkedHashSet<>();
        for( UserField<?> field : ServerPluginManager.getInstance().get( UserField.class ) ) {
            keys.add( field.getKey() );
        }
        return keys;
    }

    private static String describe( List<ConfigValidationMsg> messages ) {
        StringBuilder text = new StringBuilder();
        for( ConfigValidationMsg message : messages ) {
            text.append( message.getKey() ).append( ": " ).append( message.getMessage() ).append( ' ' );
        }
        return text.toString().trim();
    }
}
