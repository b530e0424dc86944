/*
 * Exposes user field settings through the web API. list and resolve wrap stored settings from the
 * manager, and create returns a blank custom instance. The framework sets key, custom and
 * properties, then calls commit or delete on the instance. The fields existing, originalKey and
 * originalCustom remember the state the instance was loaded with, so commit and delete can refuse
 * changes to a setting's key or custom flag. Every public entry point first requires configuration
 * permission. Preview mode runs all checks but persists nothing. Manager failures are mapped to
 * ApiException codes with fixed public messages.
 */
package com.inet.usersandgroupsmanager.server.webapi.annotation.fields;

import com.inet.annotations.InternalApi;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.fieldsettings.api.model.GenericFieldSetting;
import com.inet.fieldsettings.user.UserFieldSettingsManager;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.webapi.api.ApiException;
import com.inet.plugin.webapi.api.ApiPreviewMode;
import com.inet.plugin.webapi.api.annotation.ApiEndpoint;
import com.inet.plugin.webapi.api.annotation.Commit;
import com.inet.plugin.webapi.api.annotation.Create;
import com.inet.plugin.webapi.api.annotation.Delete;
import com.inet.plugin.webapi.api.annotation.Get;
import com.inet.plugin.webapi.api.annotation.Resolve;
import com.inet.plugin.webapi.api.annotation.Set;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * API endpoint for managing user field settings (custom user attributes).
 * Only users with configuration permission can send requests to this endpoint.
 */
@ApiEndpoint(title = "User field settings", path = "/usersandgroups/user-fields")
@InternalApi
@SuppressWarnings("unused")
public final class UserFieldSettingsEndpoint {

    private static final String ERROR_CODE_INVALID_SETTING = "invalid_user_field_setting";
    private static final String ERROR_CODE_SETTING_CHANGE_FAILED = "user_field_setting_change_failed";
    private static final String ERROR_CODE_REGISTERED_CREATE = "registered_user_field_create_forbidden";
    private static final String ERROR_CODE_REGISTERED_DELETE = "registered_user_field_delete_forbidden";
    private static final String ERROR_CODE_KEY_CHANGE = "user_field_key_change_forbidden";
    private static final String ERROR_CODE_NATURE_CHANGE = "user_field_nature_change_forbidden";
    private static final String ERROR_CODE_SETTING_NOT_FOUND = "user_field_setting_not_found";
    private static final String ERROR_CODE_UNSAFE_PROPERTIES = "invalid_user_field_properties";
    private static final String PUBLIC_INVALID_SETTING_MESSAGE = "The user field setting is invalid.";
    private static final String PUBLIC_CHANGE_FAILED_MESSAGE = "The user field setting could not be changed.";
    private static final String PUBLIC_REGISTERED_CREATE_MESSAGE = "Registered user fields cannot be created.";
    private static final String PUBLIC_REGISTERED_DELETE_MESSAGE = "Registered user fields cannot be deleted.";
    private static final String PUBLIC_KEY_CHANGE_MESSAGE = "The user field key cannot be changed.";
    private static final String PUBLIC_NATURE_CHANGE_MESSAGE = "The user field nature cannot be changed.";
    private static final String PUBLIC_NOT_FOUND_MESSAGE = "The user field setting does not exist.";
    /**
     * Volatile so that a replacement installed by setManagerSupplierForTests is seen by every
     * thread. By default it returns the manager singleton.
     */
    private static volatile Supplier<UserFieldSettingsManager> managerSupplier = UserFieldSettingsManager::getInstance;

    @Get
    @Set
    private String key;

    @Get
    @Set
    private boolean custom;

    @Get
    @Set
    private Map<String, String> properties;

    /**
     * This is true for instances loaded from a stored setting or after a successful commit. It
     * decides between update and add, and whether delete is allowed.
     */
    private boolean existing;

    /**
     * Holds the key and custom flag as loaded or last committed. Commit and delete compare them
     * with the current fields.
     */
    private String originalKey;

    private boolean originalCustom;

    private UserFieldSettingsEndpoint( @Nonnull GenericFieldSetting setting, @Nonnull UserFieldSettingsManager manager ) {
        this.key = setting.getKey();
        this.custom = setting.isCustom();
        // The loaded properties map is unmodifiable.
        this.properties = publicProperties(setting, manager);
        this.existing = true;
        this.originalKey = key;
        this.originalCustom = custom;
    }

    /**
     * A new instance has no key, is custom, and has no properties. Commit rejects it until a key
     * is set, because validateRequestState requires one.
     */
    private UserFieldSettingsEndpoint() {
        this.custom = true;
        this.properties = Collections.emptyMap();
    }

    /**
     * Returns all user field settings.
     *
     * @return the user field settings
     */
    @Get
    @Nonnull
    public static List<UserFieldSettingsEndpoint> list() {
        requireConfigurationPermission();
        UserFieldSettingsManager manager = manager();
        // The list contains one instance per stored setting, each holding its own copy of the
        // public properties.
        return manager.getSettings().stream()
                .map(setting -> new UserFieldSettingsEndpoint(setting, manager))
                .toList();
    }

    /**
     * Creates a new unsaved user field setting instance.
     *
     * @return the new setting state
     */
    @Create
    @Nonnull
    public static UserFieldSettingsEndpoint create() {
        requireConfigurationPermission();
        return new UserFieldSettingsEndpoint();
    }

    /**
     * Resolves a user field setting by its key.
     *
     * @param key the key of the setting
     * @return the resolved setting or {@code null} when no setting with this key exists
     */
    @Resolve
    @Nullable
    public static UserFieldSettingsEndpoint resolve( @Nonnull String key ) {
        requireConfigurationPermission();
        UserFieldSettingsManager manager = manager();
        GenericFieldSetting setting = manager.getSetting(key);
        return setting == null ? null : new UserFieldSettingsEndpoint(setting, manager);
    }

    /**
     * Validates and persists this state.
     *
     * @param previewMode the preview mode controlled by the web API framework
     */
    @Commit
    public void commit( @Nonnull ApiPreviewMode previewMode ) {
        requireConfigurationPermission();
        UserFieldSettingsManager manager = manager();
        validateRequestState(manager);
        if (existing) {
            // The lookup uses the current key. So a changed key that matches no setting fails with
            // not-found before the key-change conflict below is reached.
            assertExistingSetting(manager);
            if (!Objects.equals(originalKey, key)) {
                throw ApiException.conflict(ERROR_CODE_KEY_CHANGE, PUBLIC_KEY_CHANGE_MESSAGE);
            }
            if (originalCustom != custom) {
                throw ApiException.conflict(ERROR_CODE_NATURE_CHANGE, PUBLIC_NATURE_CHANGE_MESSAGE);
            }
        } else if (!custom) {
            // Only custom fields can be created. Registered fields can only be updated.
            throw ApiException.forbidden(ERROR_CODE_REGISTERED_CREATE, PUBLIC_REGISTERED_CREATE_MESSAGE);
        }
        Map<String, String> managerProperties = managerProperties();
        // Key update constraints are checked only for new settings.
        validateWithManager(manager, managerProperties, !existing);
        // In preview mode the method returns after full validation, without persisting or changing
        // this instance's state.
        if (previewMode.isEnabled()) {
            return;
        }
        try {
            // Synchronizing on the manager serializes commits and deletes made through this class
            // on the same manager. The change runs inside one batch modification.
            synchronized (manager) {
                manager.doBatchModification(() -> {
                    if (existing) {
                        manager.updateSetting(key, managerProperties);
                    } else {
                        manager.addNewCustomField(key, managerProperties);
                    }
                });
            }
            // The snapshot is updated only after success, so a repeated commit on this instance
            // updates the setting instead of adding it again.
            existing = true;
            originalKey = key;
            originalCustom = custom;
        } catch (ApiException e) {
            throw e;
        } catch (RuntimeException e) {
            throw ApiException.conflict(ERROR_CODE_SETTING_CHANGE_FAILED, PUBLIC_CHANGE_FAILED_MESSAGE);
        }
    }

    /**
     * Deletes this state when it is a custom field setting.
     *
     * @param previewMode the preview mode controlled by the web API framework
     */
    @Delete
    public void delete( @Nonnull ApiPreviewMode previewMode ) {
        requireConfigurationPermission();
        UserFieldSettingsManager manager = manager();
        // Delete needs an instance that was loaded or committed. A freshly created one is reported
        // as not found.
        if (!existing || originalKey == null) {
            throw ApiException.notFound(ERROR_CODE_SETTING_NOT_FOUND, PUBLIC_NOT_FOUND_MESSAGE);
        }
        if (!Objects.equals(originalKey, key)) {
            throw ApiException.conflict(ERROR_CODE_KEY_CHANGE, PUBLIC_KEY_CHANGE_MESSAGE);
        }
        if (originalCustom != custom) {
            throw ApiException.conflict(ERROR_CODE_NATURE_CHANGE, PUBLIC_NATURE_CHANGE_MESSAGE);
        }
        // The setting is read again from the manager because this instance may be stale. Only a
        // setting that still exists and is still custom can be deleted.
        GenericFieldSetting setting = manager.getSetting(originalKey);
        if (setting == null) {
            throw ApiException.notFound(ERROR_CODE_SETTING_NOT_FOUND, PUBLIC_NOT_FOUND_MESSAGE);
        }
        if (!setting.isCustom()) {
            throw ApiException.forbidden(ERROR_CODE_REGISTERED_DELETE, PUBLIC_REGISTERED_DELETE_MESSAGE);
        }
        if (previewMode.isEnabled()) {
            return;
        }
        try {
            synchronized (manager) {
                manager.deleteCustomSetting(originalKey);
            }
        } catch (ApiException e) {
            throw e;
        } catch (RuntimeException e) {
            throw ApiException.conflict(ERROR_CODE_SETTING_CHANGE_FAILED, PUBLIC_CHANGE_FAILED_MESSAGE);
        }
    }

    @Nonnull
    private static UserFieldSettingsManager manager() {
        return managerSupplier.get();
    }

    private static void requireConfigurationPermission() {
        if (!SystemPermissionChecker.checkAccess(Permission.CONFIGURATION)) {
            throw ApiException.forbidden(
                    "user_field_settings_forbidden", "Configuration permission is required.");
        }
    }

    static void setManagerSupplierForTests( @Nonnull Supplier<UserFieldSettingsManager> supplier ) {
        managerSupplier = Objects.requireNonNull(supplier);
    }

    @Nonnull
    private static Map<String, String> publicProperties(
            @Nonnull GenericFieldSetting setting, @Nonnull UserFieldSettingsManager manager ) {
        Map<String, String> properties = new LinkedHashMap<>();
        for (Map.Entry<String, String> property : setting.toMap(manager).entrySet()) {
            // Entries with a null key are dropped. The insertion order of toMap is kept.
            if (property.getKey() != null) {
                properties.put(property.getKey(), property.getValue());
            }
        }
        return Collections.unmodifiableMap(properties);
    }

    private void validateRequestState( @Nonnull UserFieldSettingsManager manager ) {
        // Missing key or properties is reported against the "key" path.
        if (key == null || properties == null) {
            throw invalidRequest(ERROR_CODE_INVALID_SETTING, null);
        }
        for (Map.Entry<String, String> entry : properties.entrySet()) {
            if (entry.getKey() == null || entry.getValue() == null) {
                // A null property name or value is reported under that property's name. If the
                // name itself is null, the path falls back to "key".
                throw invalidRequest(ERROR_CODE_UNSAFE_PROPERTIES, entry.getKey());
            }
        }

        String identityKey = properties.get("fieldsettingsKey");
        // The optional identity entries must agree with the fields. For example, key "dept" with
        // fieldsettingsKey "team" is rejected with path "fieldsettingsKey".
        if (identityKey != null && !Objects.equals(key, identityKey)) {
            throw invalidRequest(ERROR_CODE_KEY_CHANGE, "fieldsettingsKey");
        }

        String identityCustom = properties.get("fieldsettingsIsCustom");
        // The comparison ignores case, so custom=true accepts "TRUE" but rejects "false".
        if (identityCustom != null && !Boolean.toString(custom).equalsIgnoreCase(identityCustom)) {
            throw invalidRequest(ERROR_CODE_NATURE_CHANGE, "fieldsettingsIsCustom");
        }
    }

    @Nonnull
    private Map<String, String> managerProperties() {
        // This copies the client properties, then overwrites both identity entries, so the manager
        // always sees the key and custom flag from the fields.
        Map<String, String> managerProperties = new LinkedHashMap<>(properties);
        managerProperties.put("fieldsettingsKey", key);
        managerProperties.put("fieldsettingsIsCustom", Boolean.toString(custom));
        return managerProperties;
    }

    private static void validateWithManager(
            @Nonnull UserFieldSettingsManager manager,
            @Nonnull Map<String, String> managerProperties,
            boolean checkKeyUpdateConstraints ) {
        List<ConfigValidationMsg> messages;
        try {
            messages = manager.validate(
                    managerProperties.get("fieldsettingsKey"),
                    managerProperties,
                    checkKeyUpdateConstraints);
        } catch (RuntimeException e) {
            // Exceptions during validation are reported as an invalid setting rather than as a
            // server failure.
            throw invalidRequest(ERROR_CODE_INVALID_SETTING, null);
        }
        if (!messages.isEmpty()) {
            // Only the first validation message is reported, and its key is used as the error
            // path.
            throw invalidRequest(ERROR_CODE_INVALID_SETTING, messages.get(0).getKey());
        }
    }

    @Nonnull
    private GenericFieldSetting assertExistingSetting( @Nonnull UserFieldSettingsManager manager ) {
        GenericFieldSetting setting = manager.getSetting(key);
        if (setting == null) {
            throw ApiException.notFound(ERROR_CODE_SETTING_NOT_FOUND, PUBLIC_NOT_FOUND_MESSAGE);
        }
        return setting;
    }

    @Nonnull
    private static ApiException invalidRequest( @Nonnull String code, @Nullable String property ) {
        // All bad requests share the same public message and the location "body". Only the path
        // varies, defaulting to "key".
        String path = property == null ? "key" : property;
        return ApiException.badRequest(code, PUBLIC_INVALID_SETTING_MESSAGE, "body", path);
    }

}
