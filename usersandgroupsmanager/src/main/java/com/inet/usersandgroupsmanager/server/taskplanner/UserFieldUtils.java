/*
 * Maps user fields into a flat "user." key namespace for Task Planner filters and converts values
 * between account data, select options and UI strings. The field set is six fixed account keys
 * plus those extension definitions and five built-in definitions whose display type is in the
 * supported set. getAllUserFieldDefinitions rebuilds that set on each call and most lookups go
 * through it, so nothing is cached. Read paths turn account values into display strings, with
 * dates in the client locale and time zone. Write paths normalize a UI string to an option id,
 * parse and validate it through the definition, and hand it to the definition's save. Option and
 * extension lookups swallow runtime errors and return what they have, while parsing reports bad
 * input by throwing.
 */
package com.inet.usersandgroupsmanager.server.taskplanner;

import com.inet.config.structure.model.LocalizedKey;
import com.inet.field.SelectOption;
import com.inet.field.SelectOptionResult;
import com.inet.http.servlet.ClientLocale;
import com.inet.http.servlet.ClientTimezone;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.taskplanner.server.api.DataEntry;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.ui.fields.FieldDefinition;
import com.inet.usersandgroups.api.ui.fields.UserUpdateData;
import com.inet.usersandgroups.api.ui.fields.user.SelectUserFieldDefinition;
import com.inet.usersandgroups.api.ui.fields.user.UserFieldDefinition;
import com.inet.usersandgroups.api.ui.fields.values.FieldValue;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroupsmanager.UsersAndGroupsManagerServerPlugin;

import java.lang.reflect.Array;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Central mapping and value access for user fields that can be used as Task Planner filters.
 */
public final class UserFieldUtils {

  /**
   * Display types accepted by putFieldIfSupported; a definition with any other type is left out of
   * every list and lookup here.
   */
  private static final Set<String> SUPPORTED_DISPLAY_TYPES = new LinkedHashSet<>(List.of(
          "fieldtype_string",
          "fieldtype_multiline",
          "fieldtype_comma_separated",
          "fieldtype_string_list",
          "fieldtype_boolean",
          "fieldtype_integer",
          "fieldtype_double",
          "fieldtype_currency",
          "fieldtype_select",
          "fieldtype_date",
          "fieldtype_date_time",
          "fieldtype_time"));

  /**
   * @return all user filter field keys in the {@code user.} namespace
   */
  public static @Nonnull List<String> getFilterFieldKeys() {
    // The six simple account keys come first, then each supported definition key with the "user."
    // prefix, in the priority order of getAllUserFieldDefinitions.
    List<String> result = new ArrayList<>();
    result.add("user.id");
    result.add("user.displayName");
    result.add("user.accountType");
    result.add("user.active");
    result.add("user.lastModified");
    result.add("user.lastAccess");
    for (UserFieldDefinition<?> definition : getAllUserFieldDefinitions()) {
      result.add(toUserFieldKey(definition.getFieldKey()));
    }
    return result;
  }

  /**
   * @param account the account containing the values
   * @return a map of all prefixed user field keys with formatted values
   */
  public static @Nonnull Map<String, String> getUserValueMap(@Nonnull UserAccount account) {
    Map<String, String> result = new LinkedHashMap<>();
    result.put("user.id", account.getID().toString());
    result.put("user.displayName", account.getDisplayName());
    // A null account type becomes an empty string instead of failing on name().
    result.put("user.accountType", account.getAccountType() == null ? "" : account.getAccountType().name());
    result.put("user.active", Boolean.toString(account.isActive()));
    // formatDateTime turns a timestamp of 0 into an empty string, so an unset date shows as blank
    // rather than as the epoch.
    result.put("user.lastModified", formatDateTime(account.getLastModified()));
    result.put("user.lastAccess", formatDateTime(account.getLastAccess()));
    for (UserFieldDefinition<?> definition : getAllUserFieldDefinitions()) {
      result.put(toUserFieldKey(definition.getFieldKey()), getFieldValueString(account, definition));
    }
    return result;
  }

  /**
   * @return all supported user field definitions, including built-in and plugin-provided fields
   */
  public static @Nonnull List<UserFieldDefinition<?>> getAllUserFieldDefinitions() {
    // Keyed by raw field key; extension definitions go in before the built-ins, so putIfAbsent
    // keeps the extension when both share a key.
    Map<String, UserFieldDefinition<?>> result = new LinkedHashMap<>();
    for (UserFieldDefinition<?> definition : getExtensionUserFields()) {
      putFieldIfSupported(result, definition);
    }
    for (UserFieldDefinition<?> definition : getBuiltInUserFields()) {
      putFieldIfSupported(result, definition);
    }
    // Ascending priority, ties broken by field key; e.g. priorities 10 "phone", 10 "email" and 5
    // "x" give x, email, phone.
    return result.values().stream()
            .sorted(Comparator.<UserFieldDefinition<?>>comparingInt(UserFieldDefinition::getPriority)
                    .thenComparing(UserFieldDefinition::getFieldKey))
            .collect(Collectors.toList());
  }

  /**
   * @return localized labels for the supported user field definitions
   */
  public static @Nonnull ArrayList<LocalizedKey> getUserFieldLocalizedKeys() {
    ArrayList<LocalizedKey> result = new ArrayList<>();
    for (UserFieldDefinition<?> definition : getAllUserFieldDefinitions()) {
      // The key here is the raw field key without "user.", while getFieldLabel finds the
      // definition from either form.
      result.add(new LocalizedKey(definition.getFieldKey(), getFieldLabel(definition.getFieldKey())));
    }
    // Sorted by the localized label, ignoring case, not by priority.
    result.sort(Comparator.comparing(LocalizedKey::getDisplayName, String.CASE_INSENSITIVE_ORDER));
    return result;
  }

  /**
   * @return localized labels for all filterable fields, including the simple built-in user fields
   */
  public static @Nonnull ArrayList<LocalizedKey> getLocalizedFieldKeys() {
    ArrayList<LocalizedKey> result = new ArrayList<>();
    result.add(new LocalizedKey("user.id", getMessage("taskplanner.user.field.userId")));
    result.add(new LocalizedKey("user.displayName", getMessage("taskplanner.user.field.displayName")));
    result.add(new LocalizedKey("user.accountType", getMessage("taskplanner.user.field.accountType")));
    result.add(new LocalizedKey("user.active", getMessage("taskplanner.user.field.active")));
    result.add(new LocalizedKey("user.lastModified", getMessage("taskplanner.user.field.lastModified")));
    result.add(new LocalizedKey("user.lastAccess", getMessage("taskplanner.user.field.lastAccess")));
    // Simple keys carry the "user." prefix while the added definition keys are raw; the combined
    // list is sorted once more by label.
    result.addAll(getUserFieldLocalizedKeys());
    result.sort(Comparator.comparing(LocalizedKey::getDisplayName, String.CASE_INSENSITIVE_ORDER));
    return result;
  }

  /**
   * Resolves a key through all supported definitions, supporting both raw and prefixed field keys.
   */
  public static @Nullable UserFieldDefinition<?> findUserFieldDefinition(@Nullable String key) {
    // The six simple keys come back unchanged from stripUserPrefix, so "user.email" and "email"
    // both resolve to the definition keyed "email".
    String fieldKey = stripUserPrefix(key);
    if (fieldKey == null) {
      return null;
    }
    // Linear scan over a freshly built definition list; the first key match in priority order
    // wins.
    for (UserFieldDefinition<?> definition : getAllUserFieldDefinitions()) {
      if (fieldKey.equals(definition.getFieldKey())) {
        return definition;
      }
    }
    return null;
  }

  /**
   * @param fieldKey a raw or prefixed field key
   * @return true when the key is a known built-in or user field
   */
  public static boolean isKnownFieldKey(@Nullable String fieldKey) {
    // True for the six prefixed simple keys and for any supported definition key, raw or prefixed.
    return isBuiltInKey(fieldKey) || findUserFieldDefinition(fieldKey) != null;
  }

  /**
   * Maps both simple and user field keys to the exact display type used by the Task Planner UI.
   */
  public static @Nullable String getFieldDisplayType(@Nullable String fieldKey) {
    // The simple keys only match in prefixed form; a raw "id" falls through to the definition
    // lookup.
    if ("user.id".equals(fieldKey) || "user.displayName".equals(fieldKey)) {
      return "fieldtype_string";
    }
    if ("user.accountType".equals(fieldKey)) {
      return "fieldtype_select";
    }
    if ("user.active".equals(fieldKey)) {
      return "fieldtype_boolean";
    }
    if ("user.lastModified".equals(fieldKey) || "user.lastAccess".equals(fieldKey)) {
      return "fieldtype_date_time";
    }
    UserFieldDefinition<?> definition = findUserFieldDefinition(fieldKey);
    return definition == null ? null : definition.getDisplayType();
  }

  /**
   * @param definition the field definition to inspect
   * @return true when the field can render a single select option list
   */
  public static boolean isSingleSelectField(@Nullable UserFieldDefinition<?> definition) {
    // All three must hold: the definition is a SelectUserFieldDefinition, its display type is
    // exactly fieldtype_select, and it does not allow multiple values.
    return definition instanceof SelectUserFieldDefinition
            && "fieldtype_select".equals(definition.getDisplayType())
            && !((SelectUserFieldDefinition<?>)definition).allowsMultipleValues();
  }

  /**
   * Finds the single select definition whose key equals the requested key or ends it after a dot,
   * preferring the longest matching key.
   */
  public static @Nullable SelectUserFieldDefinition<?> findSelectFieldDefinition(@Nullable String fieldID) {
    // Null or blank ids match nothing, since every key would otherwise be tested against an empty
    // string.
    if (fieldID == null || fieldID.isBlank()) {
      return null;
    }
    SelectUserFieldDefinition<?> result = null;
    for (UserFieldDefinition<?> definition : getAllUserFieldDefinitions()) {
      if (!isSingleSelectField(definition)) {
        continue;
      }
      String key = definition.getFieldKey();
      // Example: for id "filter.user.department", keys "department" and "user.department" both
      // match, and the longer "user.department" wins; on equal length the strict comparison keeps
      // the earlier one in priority order.
      if ((fieldID.equals(key) || fieldID.endsWith("." + key))
              && (result == null || key.length() > result.getFieldKey().length())) {
        result = (SelectUserFieldDefinition<?>)definition;
      }
    }
    return result;
  }

  /**
   * Joins a prefix and field key using dot notation.
   */
  public static @Nonnull String joinFieldKey(@Nonnull String prefix, @Nonnull String fieldKey) {
    return prefix + "." + fieldKey;
  }

  /**
   * Retrieves all select options according to the provided filter.
   */
  public static @Nonnull List<SelectOption> getSelectOptions(@Nonnull SelectUserFieldDefinition<?> definition,
                                                             @Nullable String filter) {
    try {
      // A null filter is passed as an empty string; a thrown RuntimeException, a null result or a
      // null option list all end in an empty list, so callers never get null.
      SelectOptionResult result = definition.getOptions(null, filter == null ? "" : filter, 0, Integer.MAX_VALUE);
      if (result != null && result.getOptions() != null) {
        return result.getOptions();
      }
    } catch (RuntimeException e) {
      // ignored, no options are returned
    }
    return Collections.emptyList();
  }

  /**
   * Converts the select options into task planner field entries.
   */
  public static @Nonnull List<DataEntry> getDataEntries(@Nonnull SelectUserFieldDefinition<?> definition,
                                                        @Nullable String filter,
                                                        @Nullable String filterId) {
    List<DataEntry> result = new ArrayList<>();
    for (SelectOption option : getSelectOptions(definition, filter)) {
      // toDataEntry maps a null option value to "", so every entry has a non-null value.
      result.add(toDataEntry(option));
    }

    // For fields that accept custom values, a non-blank filterId that no option carries is
    // appended as an entry with the id as both value and label at level 0, so the requested value
    // still appears in the list.
    if (definition.allowsCustomValue() && filterId != null && !filterId.isBlank()) {
      boolean exists = result.stream().anyMatch(entry -> Objects.equals(filterId, entry.getValue()));
      if (!exists) {
        result.add(new DataEntry(filterId, filterId, null, 0));
      }
    }
    return result;
  }

  /**
   * Returns the option matching the definition's default value, or else the first available option.
   */
  public static @Nullable SelectOption getDefaultOption(@Nonnull SelectUserFieldDefinition<?> definition) {
    // Options are fetched unfiltered; without any option there is no default, even if the
    // definition declares one.
    List<SelectOption> options = getSelectOptions(definition, "");
    if (options.isEmpty()) {
      return null;
    }
    Object defaultValue = definition.getDefaultValue();
    if (defaultValue != null) {
      // The default is compared as a string, so an Integer default 3 matches an option whose value
      // is "3".
      String defaultId = String.valueOf(defaultValue);
      for (SelectOption option : options) {
        if (Objects.equals(defaultId, option.getValue())) {
          return option;
        }
      }
    }
    // Without a default, or when no option carries it, the first option is used.
    return options.get(0);
  }

  /**
   * Normalizes a UI or persisted value to the option id expected by a single select field.
   */
  public static @Nonnull String normalizeFieldValue(@Nonnull UserFieldDefinition<?> definition, @Nullable String value) {
    // Input is trimmed and, if it parses as a JSON SelectOption object, replaced by that option's
    // value.
    String trimmed = unwrapOptionValue(value == null ? "" : value.trim());
    if (isSingleSelectField(definition) && !trimmed.isEmpty()) {
      SelectUserFieldDefinition<?> selectDefinition = (SelectUserFieldDefinition<?>)definition;
      // Ids are checked in a full first pass before labels and paths, so an exact id wins; with
      // options (a, label "B") and (B, label "x"), input "B" gives "B", not "a".
      for (SelectOption option : getSelectOptions(selectDefinition, "")) {
        if (Objects.equals(trimmed, option.getValue())) {
          return option.getValue() == null ? "" : option.getValue();
        }
      }
      for (SelectOption option : getSelectOptions(selectDefinition, "")) {
        if (Objects.equals(trimmed, option.getLabel()) || Objects.equals(trimmed, option.getPath())) {
          return option.getValue() == null ? "" : option.getValue();
        }
      }
      // Input matching no option is returned trimmed rather than rejected; parseSelectValue then
      // decides whether the definition accepts it.
      return trimmed;
    }
    return trimmed;
  }

  /**
   * Returns the human-readable label for a field value, using the option label for single select fields.
   */
  public static @Nonnull String getSelectLabel(@Nonnull UserFieldDefinition<?> definition, @Nullable String value) {
    // Normalizing first lets an id, label, path or JSON option string all find the same option.
    String current = normalizeFieldValue(definition, value);
    if (isSingleSelectField(definition)) {
      for (SelectOption option : getSelectOptions((SelectUserFieldDefinition<?>)definition, "")) {
        if (Objects.equals(current, option.getValue())) {
          return getOptionLabel(option);
        }
      }
    }
    // The fallback uses the original value, not the normalized one, so a JSON option string shows
    // its label and any other string comes back untrimmed.
    return unwrapOptionLabel(value);
  }

  /**
   * Returns the localized filter label for a user field key.
   */
  public static @Nonnull String getFieldLabel(@Nullable String fieldKey) {
    // The simple keys only match in prefixed form, like in getFieldDisplayType.
    if ("user.id".equals(fieldKey)) {
      return getMessage("taskplanner.user.field.userId");
    }
    if ("user.displayName".equals(fieldKey)) {
      return getMessage("taskplanner.user.field.displayName");
    }
    if ("user.accountType".equals(fieldKey)) {
      return getMessage("taskplanner.user.field.accountType");
    }
    if ("user.active".equals(fieldKey)) {
      return getMessage("taskplanner.user.field.active");
    }
    if ("user.lastModified".equals(fieldKey)) {
      return getMessage("taskplanner.user.field.lastModified");
    }
    if ("user.lastAccess".equals(fieldKey)) {
      return getMessage("taskplanner.user.field.lastAccess");
    }

    UserFieldDefinition<?> definition = findUserFieldDefinition(fieldKey);
    if (definition != null) {
      String label = definition.getLabel();
      // A blank or missing label falls back to the raw field key.
      return label != null && !label.isBlank() ? label : definition.getFieldKey();
    }
    // Unknown keys are labelled by the key itself, and null by an empty string.
    return fieldKey == null ? "" : fieldKey;
  }

  /**
   * Resolves the current value for a user field (simple like the user id, or field value).
   */
  public static @Nonnull String getAccountFieldValue(@Nonnull UserAccount account, @Nullable String fieldKey) {
    if ("user.id".equals(fieldKey)) {
      return account.getID().toString();
    }
    if ("user.displayName".equals(fieldKey)) {
      return account.getDisplayName();
    }
    if ("user.accountType".equals(fieldKey)) {
      return account.getAccountType() == null ? "" : account.getAccountType().name();
    }
    if ("user.active".equals(fieldKey)) {
      return Boolean.toString(account.isActive());
    }
    if ("user.lastModified".equals(fieldKey)) {
      // Unlike getUserValueMap, the timestamp is the raw millisecond number as text, e.g. "0" for
      // an unset value.
      return Long.toString(account.getLastModified());
    }
    if ("user.lastAccess".equals(fieldKey)) {
      return Long.toString(account.getLastAccess());
    }
    UserFieldDefinition<?> definition = findUserFieldDefinition(fieldKey);
    // Unknown keys give an empty string; known fields go through getDisplayedValue, which keeps
    // value types unformatted.
    return definition == null ? "" : getDisplayedValue(account, definition);
  }

  /**
   * Parses a UI string into a user field value understood by the target definition.
   */
  public static @Nullable Object parseFieldValue(@Nonnull UserFieldDefinition<?> definition, @Nullable String displayValue) {
    // Single-select input goes through option normalization; other input is unwrapped from a JSON
    // option string and converted by the definition.
    String trimmed = displayValue == null ? "" : displayValue.trim();
    Object value;
    if (isSingleSelectField(definition)) {
      value = parseSelectValue((SelectUserFieldDefinition<?>)definition, trimmed);
    } else {
      value = convertFieldValue(definition, unwrapOptionValue(trimmed));
    }

    // Example: "abc" for an integer field converts to null and throws with the localized field
    // label; empty input or text-like fields may yield null without this error.
    if (!trimmed.isEmpty() && value == null && !isTextLikeField(definition)) {
      throw new IllegalArgumentException(getMessage("taskplanner.user.validation.value", getFieldLabel(definition.getFieldKey())));
    }

    ((UserFieldDefinition)definition).validate(value);
    return value;
  }

  /**
   * Saves the provided raw UI value through the matching user field definition.
   */
  public static void saveFieldValue(@Nonnull UserFieldDefinition<?> definition, @Nullable String displayValue) {
    // Parsing and validation run first and their exceptions propagate, so nothing is saved for
    // rejected input.
    Object value = parseFieldValue(definition, displayValue);
    UserUpdateData updateData = new UserUpdateData();
    ((UserFieldDefinition)definition).save(createTemporaryAccount(), updateData, value);
  }

  /**
   * Converts a raw field key into the {@code user.} namespace.
   */
  public static @Nonnull String toUserFieldKey(@Nonnull String fieldKey) {
    // No check for an existing prefix: "user.email" becomes "user.user.email".
    return "user." + fieldKey;
  }

  /**
   * @param displayType the field definition type
   * @return true when the Task Planner filter UI supports the field type
   */
  public static boolean isFieldTypeSupported(@Nullable String displayType) {
    // A null display type is never in the set, so it is unsupported.
    return SUPPORTED_DISPLAY_TYPES.contains(displayType);
  }

  private static @Nonnull DataEntry toDataEntry(@Nonnull SelectOption option) {
    String value = option.getValue() == null ? "" : option.getValue();
    // The label falls back to the value when blank; the option's level is carried over as the
    // entry's level.
    return new DataEntry(value, getOptionLabel(option), null, option.getLevel());
  }

  private static @Nonnull String getOptionLabel(@Nonnull SelectOption option) {
    if (option.getLabel() != null && !option.getLabel().isBlank()) {
      return option.getLabel();
    }
    return option.getValue() == null ? "" : option.getValue();
  }

  private static @Nullable Object convertFieldValue(@Nonnull UserFieldDefinition<?> definition, @Nonnull String raw) {
    // valueFromDisplayValue is tried first; convertFromString is only used when that returns null
    // or is unsupported, and any other exception propagates.
    Object displayValue = valueFromDisplay(definition, raw);
    if (displayValue == null) {
      displayValue = definition.convertFromString(raw);
    }
    return displayValue;
  }

  private static @Nullable Object parseSelectValue(@Nonnull SelectUserFieldDefinition<?> definition,
                                                   @Nonnull String value) {
    // Label, path and JSON input are first reduced to the option id, and the conversions below all
    // work on that id.
    String optionValue = normalizeFieldValue(definition, value);
    RuntimeException lastException;
    try {
      // First attempt: the id wrapped as a JSON SelectOption with an empty label, or an empty
      // string for an empty id; a null return from here is returned as is.
      return definition.convertFromString(optionValue.isEmpty() ? "" : new Json().toJson(new SelectOption(optionValue, "")));
    } catch (RuntimeException e) {
      lastException = e;
    }
    try {
      // Second attempt with the plain id; its exception, if any, replaces the first one.
      return definition.convertFromString(optionValue);
    } catch (RuntimeException e) {
      lastException = e;
    }
    Object displayValue = valueFromDisplay(definition, optionValue);
    if (displayValue != null) {
      return displayValue;
    }
    // All three attempts failed, so the exception from the plain-id conversion is rethrown.
    throw lastException;
  }

  private static @Nonnull Collection<UserFieldDefinition<?>> getExtensionUserFields() {
    List<UserFieldDefinition<?>> result = new ArrayList<>();
    try {
      // Keeps only definitions grouped as user that also implement UserFieldDefinition; a
      // RuntimeException stops the scan but keeps those already collected.
      for (FieldDefinition definition : DynamicExtensionManager.getInstance().get(FieldDefinition.class)) {
        if (definition.getGroupingType() == Type.user && definition instanceof UserFieldDefinition) {
          result.add((UserFieldDefinition<?>)definition);
        }
      }
    } catch (RuntimeException e) {
      // ignored, the fields collected so far are returned
    }
    return result;
  }

  private static @Nonnull List<UserFieldDefinition<?>> getBuiltInUserFields() {
    List<UserFieldDefinition<?>> result = new ArrayList<>();
    // These five are added after the extension fields, so an extension definition with the same
    // key takes their place, and each still has to pass the display type check.
    result.add(UsersAndGroups.FIELD_DEF_FIRSTNAME);
    result.add(UsersAndGroups.FIELD_DEF_LASTNAME);
    result.add(UsersAndGroups.FIELD_DEF_EMAIL);
    result.add(UsersAndGroups.FIELD_DEF_NOTE);
    result.add(UsersAndGroups.FIELD_DEF_TELEPHONE);
    return result;
  }

  private static void putFieldIfSupported(@Nonnull Map<String, UserFieldDefinition<?>> result,
                                          @Nullable UserFieldDefinition<?> definition) {
    if (definition != null && isFieldTypeSupported(definition.getDisplayType())) {
      // Null definitions and unsupported display types are skipped, and an existing key is never
      // overwritten.
      result.putIfAbsent(definition.getFieldKey(), definition);
    }
  }

  private static boolean isBuiltInKey(@Nullable String fieldKey) {
    // Only exact, prefixed forms count; "id" or "User.id" are not built-in keys.
    return "user.id".equals(fieldKey)
            || "user.displayName".equals(fieldKey)
            || "user.accountType".equals(fieldKey)
            || "user.active".equals(fieldKey)
            || "user.lastModified".equals(fieldKey)
            || "user.lastAccess".equals(fieldKey);
  }

  private static @Nullable String stripUserPrefix(@Nullable String fieldKey) {
    // Null and blank keys come back unchanged, and so do the six simple keys so that they keep
    // their prefix.
    if (fieldKey == null || fieldKey.isBlank() || isBuiltInKey(fieldKey)) {
      return fieldKey;
    }
    // Only one prefix is removed: "user.user.x" becomes "user.x".
    return fieldKey.startsWith("user.")
            ? fieldKey.substring("user.".length())
            : fieldKey;
  }

  private static @Nonnull String getFieldValueString(@Nonnull UserAccount account,
                                                     @Nonnull UserFieldDefinition<?> definition) {
    UserField<?> userField = definition.getUserField();
    // For date and date-time fields whose stored number is 0, the result is empty before the
    // definition's own value is consulted.
    if (userField != null && isDateDisplayType(definition.getDisplayType()) && isZeroNumber(readUserField(account, userField))) {
      return "";
    }

    try {
      // The definition's value is preferred; a RuntimeException or a null FieldValue leads to
      // reading the user field directly.
      FieldValue<?> value = definition.getFieldValue(account);
      if (value != null) {
        return formatValue(value.getValue(), definition.getDisplayType());
      }
    } catch (RuntimeException e) {
      // fall back to direct user field access
    }

    // Without a backing user field there is nothing left to read, so the result is empty.
    if (userField == null) {
      return "";
    }
    return formatValue(readUserField(account, userField), definition.getDisplayType());
  }

  private static @Nonnull String formatValue(@Nullable Object value, @Nullable String displayType) {
    if ("fieldtype_string_list".equals(displayType)) {
      // List types are formatted as lists whatever the runtime type of the value, including JSON
      // array strings.
      return formatListValue(value);
    }
    if (value instanceof Number && "fieldtype_date_time".equals(displayType)) {
      // Numbers are only formatted as date or time for these display types; other numbers go
      // through String.valueOf.
      return formatDateTime(((Number)value).longValue());
    }
    if (value instanceof Number && "fieldtype_date".equals(displayType)) {
      return formatDate(((Number)value).longValue());
    }
    if (value instanceof Number && "fieldtype_time".equals(displayType)) {
      // Unlike date and date-time, time has no zero check, so 0 is formatted as the time of the
      // epoch in the client time zone.
      return formatTime(((Number)value).longValue());
    }
    return toDisplayString(value);
  }

  private static @Nonnull String formatListValue(@Nullable Object value) {
    if (value == null) {
      return "";
    }
    if (value instanceof String) {
      String string = ((String)value).trim();
      if (string.isEmpty()) {
        return "";
      }
      // A string that looks like a JSON array is parsed into strings and formatted again through
      // the Iterable branch; parse failures fall through to the raw string.
      if (string.startsWith("[") && string.endsWith("]")) {
        try {
          return formatListValue(new Json().fromJson(string, ArrayList.class, String.class));
        } catch (RuntimeException e) {
          // fall back to the raw value if it is not a JSON array string
        }
      }
      // The original, untrimmed string is passed on, so a JSON option object shows its label.
      return unwrapOptionLabel((String)value);
    }
    if (value instanceof Iterable) {
      List<String> values = new ArrayList<>();
      // Blank entries are dropped after trimming, unlike in toDisplayString; ["a", " ", "b"] gives
      // "a, b".
      for (Object entry : (Iterable<?>)value) {
        String text = toDisplayString(entry).trim();
        if (!text.isEmpty()) {
          values.add(text);
        }
      }
      return String.join(", ", values);
    }
    // Reflection is used so that primitive arrays such as int[] are handled as well.
    if (value.getClass().isArray()) {
      List<String> values = new ArrayList<>();
      int length = Array.getLength(value);
      for (int i = 0; i < length; i++) {
        String text = toDisplayString(Array.get(value, i)).trim();
        if (!text.isEmpty()) {
          values.add(text);
        }
      }
      return String.join(", ", values);
    }
    return toDisplayString(value);
  }

  private static @Nonnull String getDisplayedValue(@Nonnull UserAccount account,
                                                   @Nonnull UserFieldDefinition<?> definition) {
    // For these value types the raw stored value is stringified without date or time formatting,
    // e.g. a date stored as milliseconds shows as its number; other types and fields without a
    // user field use the formatted path.
    if (isValueDisplayType(definition.getDisplayType())) {
      UserField<?> userField = definition.getUserField();
      if (userField != null) {
        return toDisplayString(readUserField(account, userField));
      }
    }
    return getFieldValueString(account, definition);
  }

  private static boolean isValueDisplayType(@Nullable String displayType) {
    return "fieldtype_boolean".equals(displayType)
            || "fieldtype_integer".equals(displayType)
            || "fieldtype_double".equals(displayType)
            || "fieldtype_currency".equals(displayType)
            || "fieldtype_select".equals(displayType)
            || "fieldtype_date".equals(displayType)
            || "fieldtype_date_time".equals(displayType)
            || "fieldtype_time".equals(displayType);
  }

  private static boolean isDateDisplayType(@Nullable String displayType) {
    return "fieldtype_date".equals(displayType)
            || "fieldtype_date_time".equals(displayType);
  }

  private static boolean isZeroNumber(@Nullable Object value) {
    // longValue truncates, so a double 0.4 also counts as zero here.
    return value instanceof Number && ((Number)value).longValue() == 0L;
  }

  private static <T> @Nullable T readUserField(@Nonnull UserAccount account, @Nonnull UserField<T> userField) {
    return account.getValue(userField);
  }

  private static @Nonnull String toDisplayString(@Nullable Object value) {
    if (value == null) {
      return "";
    }
    if (value instanceof String) {
      // Strings pass through unwrapOptionLabel, so a JSON option string shows its label.
      return unwrapOptionLabel((String)value);
    }
    if (value instanceof Iterable) {
      List<String> values = new ArrayList<>();
      for (Object entry : (Iterable<?>)value) {
        // Nested iterables and arrays are flattened recursively into one comma-separated string;
        // empty entries are kept, so ["a", "", "b"] gives "a, , b".
        values.add(toDisplayString(entry));
      }
      return String.join(", ", values);
    }
    if (value.getClass().isArray()) {
      List<String> values = new ArrayList<>();
      int length = Array.getLength(value);
      for (int i = 0; i < length; i++) {
        values.add(toDisplayString(Array.get(value, i)));
      }
      return String.join(", ", values);
    }
    return String.valueOf(value);
  }

  private static @Nonnull String unwrapOptionLabel(@Nullable String value) {
    if (value == null) {
      return "";
    }
    String trimmed = value.trim();
    // Only strings whose trimmed form starts with "{" and ends with "}" are parsed; the label is
    // preferred over the value, and a parse failure or an option with neither returns the original
    // untrimmed string.
    if (trimmed.startsWith("{") && trimmed.endsWith("}")) {
      try {
        SelectOption option = new Json().fromJson(trimmed, SelectOption.class);
        if (option != null) {
          if (option.getLabel() != null && !option.getLabel().isBlank()) {
            return option.getLabel();
          }
          if (option.getValue() != null) {
            return option.getValue();
          }
        }
      } catch (RuntimeException e) {
        // keep the original string
      }
    }
    return value;
  }

  private static @Nonnull String formatDateTime(long value) {
    // A new formatter is built on every call in the thread's client locale and time zone, because
    // DateFormat instances are not thread-safe and the locale differs per request.
    DateFormat format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, ClientLocale.getThreadLocale());
    format.setTimeZone(ClientTimezone.getTimeZone());
    // The zero check comes after the formatter is built, so 0 gives an empty string.
    return value == 0L ? "" : format.format(new Date(value));
  }

  private static @Nonnull String formatDate(long value) {
    DateFormat format = DateFormat.getDateInstance(DateFormat.MEDIUM, ClientLocale.getThreadLocale());
    format.setTimeZone(ClientTimezone.getTimeZone());
    return value == 0L ? "" : format.format(new Date(value));
  }

  private static @Nonnull String formatTime(long value) {
    DateFormat format = DateFormat.getTimeInstance(DateFormat.SHORT, ClientLocale.getThreadLocale());
    format.setTimeZone(ClientTimezone.getTimeZone());
    return format.format(new Date(value));
  }

  private static @Nonnull String unwrapOptionValue(@Nonnull String value) {
    // Callers pass already trimmed strings; only an object that parses and has a non-null value
    // replaces the input.
    if (value.startsWith("{") && value.endsWith("}")) {
      try {
        SelectOption option = new Json().fromJson(value, SelectOption.class);
        return option == null || option.getValue() == null ? value : option.getValue();
      } catch (RuntimeException e) {
        return value;
      }
    }
    return value;
  }

  private static @Nullable Object valueFromDisplay(@Nonnull UserFieldDefinition<?> definition, @Nonnull String value) {
    try {
      // Only UnsupportedOperationException means that the definition has no display conversion;
      // any other exception reaches the caller.
      return definition.valueFromDisplayValue(value);
    } catch (UnsupportedOperationException e) {
      return null;
    }
  }

  private static boolean isTextLikeField(@Nonnull UserFieldDefinition<?> definition) {
    // fieldtype_time counts as text-like, so an unparsable time string does not trigger the
    // validation error in parseFieldValue, while string lists do.
    return "fieldtype_string".equals(definition.getDisplayType())
            || "fieldtype_multiline".equals(definition.getDisplayType())
            || "fieldtype_comma_separated".equals(definition.getDisplayType())
            || "fieldtype_time".equals(definition.getDisplayType());
  }

  private static @Nonnull UserAccount createTemporaryAccount() {
    // The account has a newly generated GUID, the Standard type, zero timestamps, empty user data
    // and empty collections.
    return UserAccount.createForActiveUser(GUID.generateNew(), UserAccountType.Standard, 0L, 0L,
            new MutableUserData(), Collections.emptyList(), Collections.emptySet());
  }

  private static String getMessage(String key, Object... params) {
    // Looks up a plugin message by key and fills in the given parameters.
    return UsersAndGroupsManagerServerPlugin.MSG.getMsg(key, params);
  }
}
