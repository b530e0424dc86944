/*
 * Turns a task's flat string properties into a user filter of at most two conditions, and builds
 * the editor fields that write those properties. createFilterFields builds the editor fields once,
 * statically, and derives every property key from the same keyPrefix, type-label and suffix scheme
 * that readCondition later reads. An instance holds only the property map and re-reads it on each
 * call to validate, matches or summary, so nothing is cached between calls. Each call turns the
 * properties into one or two FilterClause objects, which check, evaluate or describe themselves,
 * and the second clause is combined with the first by the secondUserFilterMode property.
 */
package com.inet.usersandgroupsmanager.server.taskplanner;

import com.inet.config.structure.model.LocalizedKey;
import com.inet.field.SelectOption;
import com.inet.taskplanner.server.api.common.AbstractDefinition;
import com.inet.taskplanner.server.api.common.SummaryEntry;
import com.inet.taskplanner.server.api.error.ValidationException;
import com.inet.taskplanner.server.api.field.BooleanField;
import com.inet.taskplanner.server.api.field.CurrencyField;
import com.inet.taskplanner.server.api.field.DateField;
import com.inet.taskplanner.server.api.field.Field;
import com.inet.taskplanner.server.api.field.FieldCondition;
import com.inet.taskplanner.server.api.field.FloatField;
import com.inet.taskplanner.server.api.field.NumberField;
import com.inet.taskplanner.server.api.field.SelectField;
import com.inet.taskplanner.server.api.field.SelectInputField;
import com.inet.taskplanner.server.api.field.TextAreaField;
import com.inet.taskplanner.server.api.field.TextField;
import com.inet.taskplanner.server.api.field.TimeField;
import com.inet.usersandgroups.api.ui.fields.user.SelectUserFieldDefinition;
import com.inet.usersandgroups.api.ui.fields.user.UserFieldDefinition;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroupsmanager.UsersAndGroupsManagerServerPlugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Builds and evaluates the user filter of a task from its configuration properties.
 */
public final class UserFilter
{

  /**
   * One parsed condition: the chosen user field key, an operator, the comparison value and the
   * value type derived from the field, kept immutable after construction.
   */
  private static final class FilterClause
  {
    private final String fieldName;

    private final String operator;

    private final String value;

    private final FilterValueType type;

    private FilterClause( @Nullable String fieldName, @Nullable String operator, @Nullable String value,
                          @Nonnull FilterValueType type )
    {
      this.fieldName = fieldName;
      // A missing or blank operator becomes "equals", so matchesAccount and summaryText never
      // switch on null.
      this.operator = operator == null || operator.isBlank() ? "equals" : operator;
      // A null value becomes "", so value.isBlank() and the string comparisons below never see
      // null.
      this.value = value == null ? "" : value;
      this.type = type;
    }

    private boolean isSet()
    {
      // A clause counts as unset when the field key is null, blank or the editor's "none" option,
      // which is how an unset first condition means that all users match.
      return fieldName != null && !fieldName.isBlank() && !"none".equals( fieldName );
    }

    /**
     * Adds localized messages to errors instead of throwing, so validate can report both
     * conditions together; label names the condition in each message.
     */
    private void validateInto( @Nonnull List<String> errors, @Nonnull String label )
    {
      // A missing or unknown field ends validation of this clause, because the operator and value
      // checks depend on a valid field; an operator error does not stop the value check.
      if( !isSet() )
      {
        errors.add( msg( "taskplanner.user.filter.validation.fieldRequired", label ) );
        return;
      }
      if( !UserFieldUtils.isKnownFieldKey( fieldName ) )
      {
        errors.add( msg( "taskplanner.user.filter.validation.unknownField", label, fieldName ) );
        return;
      }
      if( !isOperatorAllowed( type, operator ) )
      {
        errors.add( msg( "taskplanner.user.filter.validation.operator", label ) );
      }
      // empty and notEmpty need no value, so a blank or malformed value is only reported for the
      // other operators, and only one of the two value errors is reported.
      if( needsValue( operator ) && value.isBlank() )
      {
        errors.add( msg( "taskplanner.user.filter.validation.value", label ) );
      }
      else if( needsValue( operator ) && !isValueValid() )
      {
        errors.add( msg( "taskplanner.user.filter.validation.valueType", label, UserFieldUtils.getFieldLabel( fieldName ) ) );
      }
    }

    /**
     * Reads the account's value for the field and compares it with the filter value; equality and
     * text operators use trimmed lower-case text on both sides, so " Admin " equals "admin".
     */
    private boolean matchesAccount( @Nonnull UserAccount account )
    {
      String userValue = UserFieldUtils.getAccountFieldValue( account, fieldName );
      String left = normalize( userValue );
      String right = normalize( resolveValue() );
      // Boolean equality compares parsed booleans, so an account value that is null or not "true"
      // (in any case) counts as false: with filter value "false", a null account value matches
      // "equals" and fails "notEquals".
      if( type == FilterValueType.BOOLEAN && ( "equals".equals( operator ) || "notEquals".equals( operator ) ) )
      {
        boolean matches = Boolean.parseBoolean( left ) == Boolean.parseBoolean( right );
        return "notEquals".equals( operator ) ? !matches : matches;
      }
      return switch( operator )
      {
        case "notEquals" -> !left.equals( right );
        case "contains" -> left.contains( right );
        case "startsWith" -> left.startsWith( right );
        case "endsWith" -> left.endsWith( right );
        // empty and notEmpty test the raw account value, not the normalized one, and ignore the
        // filter value entirely.
        case "empty" -> userValue == null || userValue.isBlank();
        case "notEmpty" -> userValue != null && !userValue.isBlank();
        // greater and less compare the raw filter value, not resolveValue's form, so select
        // normalization never applies to them.
        case "greater" -> compareValues( userValue, value ) > 0;
        case "less" -> compareValues( userValue, value ) < 0;
        // The default branch serves "equals" and any operator not listed, so an unexpected stored
        // operator behaves as equality.
        default -> left.equals( right );
      };
    }

    /**
     * Builds one human-readable condition, and leaves the value out for operators that take none,
     * e.g. "field, operator label, value" versus "field, operator label".
     */
    private @Nonnull String summaryText()
    {
      String fieldLabel = UserFieldUtils.getFieldLabel( fieldName );
      String operatorLabel = operatorLabel( type, operator );
      if( needsValue( operator ) )
      {
        return msg( "taskplanner.user.filter.summary.condition", fieldLabel, operatorLabel, resolveDisplayValue() );
      }
      return msg( "taskplanner.user.filter.summary.conditionNoValue", fieldLabel, operatorLabel );
    }

    /**
     * For select fields the stored value is passed through the field definition's normalization so
     * it is compared in the same form as the account value; without a definition, or for other
     * types, the raw value is used.
     */
    private @Nonnull String resolveValue()
    {
      if( type == FilterValueType.SELECT )
      {
        UserFieldDefinition definition = UserFieldUtils.findUserFieldDefinition( fieldName );
        if( definition != null )
        {
          return UserFieldUtils.normalizeFieldValue( definition, value );
        }
      }
      return value;
    }

    /**
     * Same lookup as resolveValue but returns the option label, so the summary shows what the
     * editor displayed instead of the stored option value.
     */
    private @Nonnull String resolveDisplayValue()
    {
      if( type == FilterValueType.SELECT )
      {
        UserFieldDefinition definition = UserFieldUtils.findUserFieldDefinition( fieldName );
        if( definition != null )
        {
          return UserFieldUtils.getSelectLabel( definition, value );
        }
      }
      return value;
    }

    /**
     * Checks that the value text suits the value type: numeric types defer to the editor field
     * classes' own checks, and text and select values are always accepted.
     */
    private boolean isValueValid()
    {
      return switch( type )
      {
        case TEXT_AREA, TEXT, SELECT -> true;
        case INTEGER -> NumberField.isValidValue( value );
        case DOUBLE -> FloatField.isValidValue( value );
        case CURRENCY -> CurrencyField.isValidValue( value );
        case DATE, TIME -> isDateText( value );
        case BOOLEAN -> isBooleanText( value );
        case ACCOUNT_TYPE -> isAccountTypeText( value );
        default -> true;
      };
    }

    /**
     * Maps null to "" and lower-cases with Locale.ROOT so case folding does not depend on the
     * server locale.
     */
    private static @Nonnull String normalize( @Nullable String text )
    {
      return text == null ? "" : text.trim().toLowerCase( Locale.ROOT );
    }

    /**
     * Compares numerically when both sides parse as doubles, e.g. "10" against "9" gives 10.0 >
     * 9.0 so greater matches, whereas text comparison would order "10" before "9"; if either side
     * fails to parse, it falls back to normalized text order.
     */
    private static int compareValues( @Nullable String left, @Nullable String right )
    {
      Double leftValue = parseNumber( left );
      Double rightValue = parseNumber( right );
      if( leftValue != null && rightValue != null )
      {
        return leftValue.compareTo( rightValue );
      }
      return normalize( left ).compareTo( normalize( right ) );
    }

    /**
     * Returns null for null, blank or unparsable text, which tells compareValues to use the text
     * fallback; surrounding spaces are trimmed first, so " 5 " parses to 5.0.
     */
    private static @Nullable Double parseNumber( @Nullable String text )
    {
      try
      {
        return text == null || text.isBlank() ? null : Double.valueOf( text.trim() );
      }
      catch( NumberFormatException e )
      {
        return null;
      }
    }

    /**
     * Date and time conditions show greater and less as after and before, matching the labels
     * dateOperators puts into the editor; every other operator label is looked up by the operator
     * name appended to the message key prefix.
     */
    private static @Nonnull String operatorLabel( @Nonnull FilterValueType type, @Nonnull String operator )
    {
      if( ( type == FilterValueType.DATE || type == FilterValueType.TIME ) && "greater".equals( operator ) )
      {
        return msg( "taskplanner.user.filter.operator.after" );
      }
      if( ( type == FilterValueType.DATE || type == FilterValueType.TIME ) && "less".equals( operator ) )
      {
        return msg( "taskplanner.user.filter.operator.before" );
      }
      return msg( "taskplanner.user.filter.operator." + operator );
    }

    /**
     * Only "true" or "false" in any letter case are accepted, so "yes" or "1" fail the value-type
     * check.
     */
    private static boolean isBooleanText( @Nullable String text )
    {
      return "true".equalsIgnoreCase( text ) || "false".equalsIgnoreCase( text );
    }

    /**
     * Date and time values must not be blank and are accepted only in two textual forms.
     */
    private static boolean isDateText( @Nullable String text )
    {
      if( text == null || text.isBlank() )
      {
        return false;
      }
      // a bracketed placeholder or a numeric timestamp
      if( text.matches( "^\\[[^\\]]+?\\]$" ) )
      {
        return true;
      }
      try
      {
        // Any text that parses as a long, after trimming, counts as a timestamp, including
        // negative numbers.
        Long.valueOf( text.trim() );
        return true;
      }
      catch( NumberFormatException e )
      {
        return false;
      }
    }

    /**
     * Accepts only exact enum constant names after trimming, matching the names accountTypeOptions
     * offers in the editor; a name in different case fails valueOf and is rejected.
     */
    private static boolean isAccountTypeText( @Nullable String text )
    {
      if( text == null || text.isBlank() )
      {
        return false;
      }
      try
      {
        UserAccountType.valueOf( text.trim() );
        return true;
      }
      catch( IllegalArgumentException e )
      {
        return false;
      }
    }
  }

  /**
   * Value type of a condition; label is spliced into property keys, e.g. TEXT gives
   * "userFilterTextOperator", so renaming a label changes which stored properties are read.
   */
  private enum FilterValueType
  {
    TEXT( "Text" ),
    TEXT_AREA( "TextArea" ),
    BOOLEAN( "Boolean" ),
    INTEGER( "Integer" ),
    DOUBLE( "Double" ),
    CURRENCY( "Currency" ),
    DATE( "Date" ),
    TIME( "Time" ),
    ACCOUNT_TYPE( "AccountType" ),
    SELECT( "Select" ),
    UNKNOWN( "" );

    private final String label;

    FilterValueType( @Nonnull String label )
    {
      this.label = label;
    }

    /**
     * BOOLEAN and UNKNOWN have no operator select in the editor, so readOperator falls back to
     * "equals" for them.
     */
    private boolean hasOperator()
    {
      return this != BOOLEAN && this != UNKNOWN;
    }

    /**
     * Only UNKNOWN has no value field, so readValue returns "" for it.
     */
    private boolean hasValue()
    {
      return this != UNKNOWN;
    }
  }

  /**
   * Raw task properties; every query re-reads them.
   */
  private final Map<String, String> properties;

  /**
   * @param definition task definition
   */
  public UserFilter( @Nonnull AbstractDefinition<?> definition )
  {
    this( definition.getProperties() );
  }

  /**
   * @param properties task properties
   */
  public UserFilter( @Nonnull Map<String, String> properties )
  {
    // The map is kept as given, so later changes to it show up in the next validate, matches or
    // summary call.
    this.properties = properties;
  }

  /**
   * Create all filter fields for the editor (standard fields and all custom user fields).
   *
   * @return filter fields
   */
  public static @Nonnull List<Field> createFilterFields()
  {
    // Field order matters for the editor: first field select, its operator and value groups, then
    // the and/or select, the second field select and the second groups.
    List<Field> result = new ArrayList<>();
    String valueLabel = msg( "taskplanner.user.filter.value" );
    SelectField firstType = new SelectField( "userFilterType", msg( "taskplanner.user.filter.field" ), fieldOptions() );
    // "none" is the initial choice, which leaves the filter unset and matches all users.
    firstType.setValue( "none" );
    result.add( firstType );
    addUserFieldGroups( result, firstType, false, valueLabel );

    SelectField mode = new SelectField( "secondUserFilterMode", msg( "taskplanner.user.filter.second" ), secondModeOptions() );
    mode.setValue( "none" );
    // The and/or select appears only once a first field is chosen, so a second condition cannot be
    // started without a first.
    mode.setConditions( List.of( FieldCondition.visible( firstType, FieldCondition.OP.notequal, "none" ) ) );
    result.add( mode );

    SelectField secondType = new SelectField( "secondUserFilterType", msg( "taskplanner.user.filter.secondField" ), userFieldOptions() );
    // The second field list has no "none" entry, so it starts on user.active and always names a
    // field.
    secondType.setValue( "user.active" );
    // The second field select is shown only while the mode is and or or.
    secondType.setConditions( andOrConditions( mode ) );
    result.add( secondType );
    addUserFieldGroups( result, secondType, true, valueLabel );

    return result;
  }

  /**
   * Create the operator and value fields for one filter condition.
   *
   * @param fields target fields
   * @param typeField select field that chooses the user field
   * @param secondCondition whether this is the second condition
   * @param valueLabel localized label
   */
  private static void addUserFieldGroups( @Nonnull List<Field> fields, @Nonnull SelectField typeField, boolean secondCondition,
                                          @Nonnull String valueLabel )
  {
    // One list of visibility conditions per value type; each list gathers one condition per field
    // key of that type, tying a single shared operator and value pair to all those keys.
    List<FieldCondition> textConditions = new ArrayList<>();
    List<FieldCondition> textAreaConditions = new ArrayList<>();
    List<FieldCondition> booleanConditions = new ArrayList<>();
    List<FieldCondition> integerConditions = new ArrayList<>();
    List<FieldCondition> doubleConditions = new ArrayList<>();
    List<FieldCondition> currencyConditions = new ArrayList<>();
    List<FieldCondition> dateConditions = new ArrayList<>();
    List<FieldCondition> timeConditions = new ArrayList<>();
    List<FieldCondition> accountTypeConditions = new ArrayList<>();
    List<FieldCondition> selectConditions = new ArrayList<>();
    List<UserFieldDefinition> singleSelectDefinitions = new ArrayList<>();
    // Built-in user fields are registered first, since they are not part of the custom field
    // definitions loop below.
    addUserConditions( typeField, textConditions, booleanConditions, dateConditions, accountTypeConditions );

    for( UserFieldDefinition definition : UserFieldUtils.getAllUserFieldDefinitions() )
    {
      FieldCondition condition = FieldCondition.visible( typeField, FieldCondition.OP.equals, definition.getFieldKey() );
      // This mapping of display types must stay in step with typeOf, otherwise the editor writes a
      // field's settings under one type's keys while reading uses another's.
      switch( definition.getDisplayType() )
      {
        case "fieldtype_boolean" -> booleanConditions.add( condition );
        case "fieldtype_integer" -> integerConditions.add( condition );
        case "fieldtype_double" -> doubleConditions.add( condition );
        case "fieldtype_currency" -> currencyConditions.add( condition );
        case "fieldtype_date", "fieldtype_date_time" -> dateConditions.add( condition );
        case "fieldtype_time" -> timeConditions.add( condition );
        case "fieldtype_multiline", "fieldtype_string_list" -> textAreaConditions.add( condition );
        case "fieldtype_select" ->
        {
          // Single-select fields each get their own operator and value pair, since each has its
          // own option list; other select fields share one text value field.
          if( UserFieldUtils.isSingleSelectField( definition ) )
          {
            singleSelectDefinitions.add( definition );
          }
          else
          {
            selectConditions.add( condition );
          }
        }
        default -> textConditions.add( condition );
      }
    }

    // Each call builds the operator select and value field for one value type; types with no
    // matching fields are skipped inside addOperatorGroupWithValue.
    addOperatorGroup( fields, textConditions, textOperators(), new TextField( valueKey( secondCondition, FilterValueType.TEXT ), valueLabel ), operatorKey( secondCondition, FilterValueType.TEXT ) );
    addOperatorGroup( fields, textAreaConditions, textOperators(), new TextAreaField( valueKey( secondCondition, FilterValueType.TEXT_AREA ), valueLabel ), operatorKey( secondCondition, FilterValueType.TEXT_AREA ) );
    // Booleans get only a value checkbox and no operator select, which matches readOperator always
    // using "equals" for them.
    addBooleanField( fields, booleanConditions, new BooleanField( valueKey( secondCondition, FilterValueType.BOOLEAN ), valueLabel ) );
    addOperatorGroup( fields, integerConditions, numberOperators(), new NumberField( valueKey( secondCondition, FilterValueType.INTEGER ), valueLabel ), operatorKey( secondCondition, FilterValueType.INTEGER ) );
    addOperatorGroup( fields, doubleConditions, numberOperators(), new FloatField( valueKey( secondCondition, FilterValueType.DOUBLE ), valueLabel ), operatorKey( secondCondition, FilterValueType.DOUBLE ) );
    addOperatorGroup( fields, currencyConditions, numberOperators(), new CurrencyField( valueKey( secondCondition, FilterValueType.CURRENCY ), valueLabel ), operatorKey( secondCondition, FilterValueType.CURRENCY ) );
    addOperatorGroup( fields, dateConditions, dateOperators(), new DateField( valueKey( secondCondition, FilterValueType.DATE ), valueLabel ), operatorKey( secondCondition, FilterValueType.DATE ) );
    addOperatorGroup( fields, timeConditions, dateOperators(), new TimeField( valueKey( secondCondition, FilterValueType.TIME ), valueLabel ), operatorKey( secondCondition, FilterValueType.TIME ) );
    // Account types use a select of the enum names, preset to Standard.
    addOperatorGroupWithValue( fields, accountTypeConditions, selectOperators(), new SelectField( valueKey( secondCondition, FilterValueType.ACCOUNT_TYPE ), valueLabel, accountTypeOptions() ), operatorKey( secondCondition, FilterValueType.ACCOUNT_TYPE ), UserAccountType.Standard.name() );
    // Multi-value select fields are filtered with the select operators but a free text value.
    addOperatorGroup( fields, selectConditions, selectOperators(), new TextField( valueKey( secondCondition, FilterValueType.SELECT ), valueLabel ), operatorKey( secondCondition, FilterValueType.SELECT ) );

    for( UserFieldDefinition definition : singleSelectDefinitions )
    {
      addSelectUserField( fields, typeField, secondCondition, valueLabel, definition );
    }
  }

  /**
   * Same as addOperatorGroupWithValue with an empty default value.
   */
  private static void addOperatorGroup( @Nonnull List<Field> fields, @Nonnull List<FieldCondition> conditions,
                                       @Nonnull ArrayList<LocalizedKey> operators, @Nonnull Field valueField,
                                       @Nonnull String operatorKey )
  {
    addOperatorGroupWithValue( fields, conditions, operators, valueField, operatorKey, "" );
  }

  private static void addOperatorGroupWithValue( @Nonnull List<Field> fields, @Nonnull List<FieldCondition> conditions,
                                                 @Nonnull ArrayList<LocalizedKey> operators, @Nonnull Field valueField,
                                                 @Nonnull String operatorKey, @Nonnull String defaultValue )
  {
    // No field of this type exists, so no operator or value field is added and the editor has no
    // orphan controls.
    if( conditions.isEmpty() )
    {
      return;
    }
    SelectField operator = new SelectField( operatorKey, msg( "taskplanner.user.filter.operator" ), operators );
    // "equals" is the preselected operator, the same fallback readOperator uses when no operator
    // is stored.
    operator.setValue( "equals" );
    operator.setConditions( conditions );
    fields.add( operator );
    valueField.setValue( defaultValue );
    // The value field is shown only for operators that take a value; empty and notEmpty are absent
    // from stringOperatorConditions, matching needsValue.
    valueField.setConditions( new ArrayList<>( stringOperatorConditions( operator ) ) );
    fields.add( valueField );
  }

  /**
   * Adds a dedicated operator and value pair for one single-select field, keyed by the field key
   * so each field's settings are stored separately and read back by readOperator and readValue.
   */
  private static void addSelectUserField( @Nonnull List<Field> fields, @Nonnull SelectField typeField,
                                          boolean secondCondition, @Nonnull String valueLabel,
                                          @Nonnull UserFieldDefinition<?> definition )
  {
    String fieldKey = definition.getFieldKey();
    SelectField operator = new SelectField( selectOperatorKey( secondCondition, fieldKey ), msg( "taskplanner.user.filter.operator" ), selectOperators() );
    operator.setValue( "equals" );
    operator.setConditions( List.of( FieldCondition.visible( typeField, FieldCondition.OP.equals, fieldKey ) ) );
    fields.add( operator );

    SelectInputField value = new SelectInputField( selectValueKey( secondCondition, fieldKey ), valueLabel, -12345 );
    // Only reached for definitions that addUserFieldGroups sorted as single-select with display
    // type fieldtype_select, which the cast relies on.
    SelectUserFieldDefinition selectDefinition = (SelectUserFieldDefinition)definition;
    value.setAllowCustomValues( selectDefinition.allowsCustomValue() );
    // When the definition offers a default option, it presets both the stored value and the shown
    // label.
    SelectOption option = UserFieldUtils.getDefaultOption( selectDefinition );
    if( option != null )
    {
      value.setValue( option.getValue() );
      value.setDisplay( option.getLabel() );
    }
    value.setConditions( new ArrayList<>( stringOperatorConditions( operator ) ) );
    fields.add( value );
  }

  /**
   * Adds the boolean checkbox only when at least one boolean field exists, preset to "false", the
   * same default readValue applies to a blank boolean value.
   */
  private static void addBooleanField( @Nonnull List<Field> fields, @Nonnull List<FieldCondition> conditions,
                                       @Nonnull BooleanField field )
  {
    if( conditions.isEmpty() )
    {
      return;
    }
    field.setValue( "false" );
    field.setConditions( conditions );
    fields.add( field );
  }

  /**
   * Registers the built-in account fields in their value-type groups: id and display name as text,
   * account type as its own enum select, active as boolean and the two timestamps as dates.
   */
  private static void addUserConditions( @Nonnull SelectField typeField,
                                         @Nonnull List<FieldCondition> textConditions,
                                         @Nonnull List<FieldCondition> booleanConditions,
                                         @Nonnull List<FieldCondition> dateConditions,
                                         @Nonnull List<FieldCondition> accountTypeConditions )
  {
    textConditions.add( FieldCondition.visible( typeField, FieldCondition.OP.equals, "user.id" ) );
    textConditions.add( FieldCondition.visible( typeField, FieldCondition.OP.equals, "user.displayName" ) );
    accountTypeConditions.add( FieldCondition.visible( typeField, FieldCondition.OP.equals, "user.accountType" ) );
    booleanConditions.add( FieldCondition.visible( typeField, FieldCondition.OP.equals, "user.active" ) );
    dateConditions.add( FieldCondition.visible( typeField, FieldCondition.OP.equals, "user.lastModified" ) );
    dateConditions.add( FieldCondition.visible( typeField, FieldCondition.OP.equals, "user.lastAccess" ) );
  }

  /**
   * Validate the filter properties.
   *
   * @throws ValidationException with all validation errors
   */
  public void validate() throws ValidationException
  {
    // All errors from both conditions and the mode are collected and thrown together in one
    // ValidationException, and nothing is thrown when the list stays empty.
    List<String> errors = new ArrayList<>();
    FilterClause first = readCondition( false );
    // An unset first condition is valid on its own, meaning "all users".
    if( first.isSet() )
    {
      first.validateInto( errors, msg( "taskplanner.user.filter.firstCondition" ) );
    }
    String mode = secondMode();
    // Mode values other than none, and and or are rejected, and the second condition is then not
    // checked.
    if( !"none".equals( mode ) && !"and".equals( mode ) && !"or".equals( mode ) )
    {
      errors.add( msg( "taskplanner.user.filter.validation.secondMode" ) );
    }
    else if( !"none".equals( mode ) )
    {
      // A second condition requires a first; the second is still validated, and an unset second
      // yields its own fieldRequired message.
      if( !first.isSet() )
      {
        errors.add( msg( "taskplanner.user.filter.validation.firstRequired" ) );
      }
      FilterClause second = readCondition( true );
      second.validateInto( errors, msg( "taskplanner.user.filter.secondCondition" ) );
    }
    if( !errors.isEmpty() )
    {
      throw new ValidationException( errors );
    }
  }

  /**
   * @param account user account
   * @return true when the account matches the configured filter
   */
  public boolean matches( @Nonnull UserAccount account )
  {
    // Evaluation is lenient where validation is strict: an unset first condition matches every
    // account, and an unset second condition is ignored.
    FilterClause first = readCondition( false );
    if( !first.isSet() )
    {
      return true;
    }
    boolean result = first.matchesAccount( account );
    String mode = secondMode();
    if( "none".equals( mode ) )
    {
      return result;
    }
    FilterClause second = readCondition( true );
    if( !second.isSet() )
    {
      return result;
    }
    boolean secondMatch = second.matchesAccount( account );
    // Any mode other than "or", including an unexpected one, combines both results with AND.
    return "or".equals( mode ) ? result || secondMatch : result && secondMatch;
  }

  /**
   * Add the filter summary row.
   *
   * @param summary list that receives the row
   */
  public void addSummary( @Nonnull List<SummaryEntry> summary )
  {
    // Adds one row labelled with the filter message, holding the text built by summary().
    summary.add( new SummaryEntry( msg( "taskplanner.user.filter.summary.label" ), summary() ) );
  }

  /**
   * @return readable filter summary
   */
  public @Nonnull String summary()
  {
    // Builds "all users" for an unset filter, otherwise the first condition's text, plus the
    // joining word and the second condition's text when a mode is set and the second clause is
    // set.
    FilterClause first = readCondition( false );
    if( !first.isSet() )
    {
      return msg( "taskplanner.user.filter.summary.allUsers" );
    }
    String summary = first.summaryText();
    String mode = secondMode();
    FilterClause second = readCondition( true );
    if( !"none".equals( mode ) && second.isSet() )
    {
      // As in matches, any mode other than "or" is shown as and.
      String logic = "or".equals( mode ) ? msg( "taskplanner.user.filter.summary.or" ) : msg( "taskplanner.user.filter.summary.and" );
      summary += " " + logic + " " + second.summaryText();
    }
    return summary;
  }

  /**
   * @param second true to read the second condition
   * @return filter clause
   */
  private @Nonnull FilterClause readCondition( boolean second )
  {
    // The first field defaults to "none" but the second does not, so a missing second field key
    // stays null and the clause is unset.
    String fieldName = second ? properties.get( "secondUserFilterType" ) : properties.getOrDefault( "userFilterType", "none" );
    FilterValueType type = typeOf( fieldName );
    String operator = readOperator( second, type, fieldName );
    String value = readValue( second, type, fieldName );
    return new FilterClause( fieldName, operator, value, type );
  }

  /**
   * Picks the stored operator for a condition: a single-select field's own operator key wins, then
   * the shared key for the value type, and otherwise "equals".
   */
  private @Nonnull String readOperator( boolean second, @Nonnull FilterValueType type, @Nullable String fieldName )
  {
    if( type == FilterValueType.BOOLEAN )
    {
      // Booleans have no operator select, so any stored operator is ignored.
      return "equals";
    }
    if( type.hasOperator() )
    {
      // For single-select fields a blank per-field operator falls through to the shared Select
      // operator key.
      if( type == FilterValueType.SELECT && UserFieldUtils.isSingleSelectField( UserFieldUtils.findUserFieldDefinition( fieldName ) ) )
      {
        String selectOperator = properties.get( selectOperatorKey( second, fieldName ) );
        if( selectOperator != null && !selectOperator.isBlank() )
        {
          return selectOperator;
        }
      }
      String operator = properties.get( operatorKey( second, type ) );
      if( operator != null && !operator.isBlank() )
      {
        return operator;
      }
    }
    return "equals";
  }

  /**
   * Picks the stored value in the same order as readOperator, but a per-field single-select value
   * is used even when blank, because only null falls through.
   */
  private @Nonnull String readValue( boolean second, @Nonnull FilterValueType type, @Nullable String fieldName )
  {
    if( type.hasValue() )
    {
      if( type == FilterValueType.SELECT && UserFieldUtils.isSingleSelectField( UserFieldUtils.findUserFieldDefinition( fieldName ) ) )
      {
        String selectValue = properties.get( selectValueKey( second, fieldName ) );
        if( selectValue != null )
        {
          return selectValue;
        }
      }
      String value = properties.get( valueKey( second, type ) );
      // An unticked boolean may leave no value, so blank counts as "false".
      if( type == FilterValueType.BOOLEAN && ( value == null || value.isBlank() ) )
      {
        return "false";
      }
      return value == null ? "" : value;
    }
    return "";
  }

  /**
   * Missing mode means no second condition.
   */
  private String secondMode()
  {
    return properties.getOrDefault( "secondUserFilterMode", "none" );
  }

  /**
   * Builds the shared operator property key, e.g. second=true with DATE gives
   * "secondUserFilterDateOperator".
   */
  private static @Nonnull String operatorKey( boolean second, @Nonnull FilterValueType type )
  {
    return keyPrefix( second ) + type.label + "Operator";
  }

  /**
   * Builds the shared value property key, e.g. second=false with INTEGER gives
   * "userFilterIntegerValue".
   */
  private static @Nonnull String valueKey( boolean second, @Nonnull FilterValueType type )
  {
    return keyPrefix( second ) + type.label + "Value";
  }

  /**
   * Per-field operator key for single-select fields, built from the Select operator key and the
   * field key.
   */
  private static @Nonnull String selectOperatorKey( boolean second, @Nonnull String fieldKey )
  {
    return UserFieldUtils.joinFieldKey( operatorKey( second, FilterValueType.SELECT ), fieldKey );
  }

  private static @Nonnull String selectValueKey( boolean second, @Nonnull String fieldKey )
  {
    return UserFieldUtils.joinFieldKey( valueKey( second, FilterValueType.SELECT ), fieldKey );
  }

  /**
   * Prefix that separates the first condition's properties from the second's.
   */
  private static @Nonnull String keyPrefix( boolean second )
  {
    return second ? "secondUserFilter" : "userFilter";
  }

  /**
   * Derives the value type from the field's display type; account type is checked first because it
   * is a built-in field with its own type, and a field without a display type is UNKNOWN.
   */
  private static @Nonnull FilterValueType typeOf( @Nullable String fieldName )
  {
    if( "user.accountType".equals( fieldName ) )
    {
      return FilterValueType.ACCOUNT_TYPE;
    }
    String displayType = UserFieldUtils.getFieldDisplayType( fieldName );
    if( displayType == null )
    {
      return FilterValueType.UNKNOWN;
    }
    return switch( displayType )
    {
      case "fieldtype_boolean" -> FilterValueType.BOOLEAN;
      case "fieldtype_integer" -> FilterValueType.INTEGER;
      case "fieldtype_double" -> FilterValueType.DOUBLE;
      case "fieldtype_currency" -> FilterValueType.CURRENCY;
      case "fieldtype_date", "fieldtype_date_time" -> FilterValueType.DATE;
      case "fieldtype_time" -> FilterValueType.TIME;
      case "fieldtype_multiline", "fieldtype_string_list" -> FilterValueType.TEXT_AREA;
      case "fieldtype_select" -> FilterValueType.SELECT;
      default -> FilterValueType.TEXT;
    };
  }

  /**
   * The first field list starts with "none" so the filter can stay unset.
   */
  private static @Nonnull ArrayList<LocalizedKey> fieldOptions()
  {
    ArrayList<LocalizedKey> options = new ArrayList<>();
    options.add( new LocalizedKey( "none", msg( "taskplanner.user.filter.none" ) ) );
    options.addAll( UserFieldUtils.getLocalizedFieldKeys() );
    return options;
  }

  private static @Nonnull ArrayList<LocalizedKey> userFieldOptions()
  {
    return UserFieldUtils.getLocalizedFieldKeys();
  }

  /**
   * Visible while the mode select holds "and" or "or", one condition for each.
   */
  private static @Nonnull List<FieldCondition> andOrConditions( @Nonnull Field secondModeField )
  {
    return List.of( FieldCondition.visible( secondModeField, FieldCondition.OP.equals, "and" ),
                    FieldCondition.visible( secondModeField, FieldCondition.OP.equals, "or" ) );
  }

  private static @Nonnull ArrayList<LocalizedKey> secondModeOptions()
  {
    ArrayList<LocalizedKey> options = new ArrayList<>();
    options.add( new LocalizedKey( "none", msg( "taskplanner.user.filter.second.none" ) ) );
    options.add( new LocalizedKey( "and", msg( "taskplanner.user.filter.second.and" ) ) );
    options.add( new LocalizedKey( "or", msg( "taskplanner.user.filter.second.or" ) ) );
    return options;
  }

  /**
   * Every operator except empty and notEmpty, the set for which a value field is shown.
   */
  private static @Nonnull List<FieldCondition> stringOperatorConditions( @Nonnull Field operatorField )
  {
    return List.of( FieldCondition.visible( operatorField, FieldCondition.OP.equals, "equals" ),
                    FieldCondition.visible( operatorField, FieldCondition.OP.equals, "notEquals" ),
                    FieldCondition.visible( operatorField, FieldCondition.OP.equals, "contains" ),
                    FieldCondition.visible( operatorField, FieldCondition.OP.equals, "startsWith" ),
                    FieldCondition.visible( operatorField, FieldCondition.OP.equals, "endsWith" ),
                    FieldCondition.visible( operatorField, FieldCondition.OP.equals, "greater" ),
                    FieldCondition.visible( operatorField, FieldCondition.OP.equals, "less" ) );
  }

  /**
   * Text operators offer no ordering, matching what isOperatorAllowed accepts for TEXT and
   * TEXT_AREA.
   */
  private static @Nonnull ArrayList<LocalizedKey> textOperators()
  {
    ArrayList<LocalizedKey> operators = new ArrayList<>();
    operators.add( new LocalizedKey( "equals", msg( "taskplanner.user.filter.operator.equals" ) ) );
    operators.add( new LocalizedKey( "notEquals", msg( "taskplanner.user.filter.operator.notEquals" ) ) );
    operators.add( new LocalizedKey( "contains", msg( "taskplanner.user.filter.operator.contains" ) ) );
    operators.add( new LocalizedKey( "startsWith", msg( "taskplanner.user.filter.operator.startsWith" ) ) );
    operators.add( new LocalizedKey( "endsWith", msg( "taskplanner.user.filter.operator.endsWith" ) ) );
    operators.add( new LocalizedKey( "empty", msg( "taskplanner.user.filter.operator.empty" ) ) );
    operators.add( new LocalizedKey( "notEmpty", msg( "taskplanner.user.filter.operator.notEmpty" ) ) );
    return operators;
  }

  /**
   * Numeric operators add greater and less and drop the substring tests.
   */
  private static @Nonnull ArrayList<LocalizedKey> numberOperators()
  {
    ArrayList<LocalizedKey> operators = new ArrayList<>();
    operators.add( new LocalizedKey( "equals", msg( "taskplanner.user.filter.operator.equals" ) ) );
    operators.add( new LocalizedKey( "notEquals", msg( "taskplanner.user.filter.operator.notEquals" ) ) );
    operators.add( new LocalizedKey( "greater", msg( "taskplanner.user.filter.operator.greater" ) ) );
    operators.add( new LocalizedKey( "less", msg( "taskplanner.user.filter.operator.less" ) ) );
    operators.add( new LocalizedKey( "empty", msg( "taskplanner.user.filter.operator.empty" ) ) );
    operators.add( new LocalizedKey( "notEmpty", msg( "taskplanner.user.filter.operator.notEmpty" ) ) );
    return operators;
  }

  /**
   * Same operator keys as numberOperators, but greater and less are labelled after and before.
   */
  private static @Nonnull ArrayList<LocalizedKey> dateOperators()
  {
    ArrayList<LocalizedKey> operators = new ArrayList<>();
    operators.add( new LocalizedKey( "equals", msg( "taskplanner.user.filter.operator.equals" ) ) );
    operators.add( new LocalizedKey( "notEquals", msg( "taskplanner.user.filter.operator.notEquals" ) ) );
    operators.add( new LocalizedKey( "greater", msg( "taskplanner.user.filter.operator.after" ) ) );
    operators.add( new LocalizedKey( "less", msg( "taskplanner.user.filter.operator.before" ) ) );
    operators.add( new LocalizedKey( "empty", msg( "taskplanner.user.filter.operator.empty" ) ) );
    operators.add( new LocalizedKey( "notEmpty", msg( "taskplanner.user.filter.operator.notEmpty" ) ) );
    return operators;
  }

  /**
   * Select and account-type operators: only equality and emptiness.
   */
  private static @Nonnull ArrayList<LocalizedKey> selectOperators()
  {
    ArrayList<LocalizedKey> operators = new ArrayList<>();
    operators.add( new LocalizedKey( "equals", msg( "taskplanner.user.filter.operator.equals" ) ) );
    operators.add( new LocalizedKey( "notEquals", msg( "taskplanner.user.filter.operator.notEquals" ) ) );
    operators.add( new LocalizedKey( "empty", msg( "taskplanner.user.filter.operator.empty" ) ) );
    operators.add( new LocalizedKey( "notEmpty", msg( "taskplanner.user.filter.operator.notEmpty" ) ) );
    return operators;
  }

  /**
   * Enum names serve as both key and label, so the stored value always passes isAccountTypeText.
   */
  private static @Nonnull ArrayList<LocalizedKey> accountTypeOptions()
  {
    ArrayList<LocalizedKey> options = new ArrayList<>();
    for( UserAccountType type : UserAccountType.values() )
    {
      options.add( new LocalizedKey( type.name(), type.name() ) );
    }
    return options;
  }

  /**
   * Only empty and notEmpty are value-free; a null operator counts as needing a value.
   */
  private static boolean needsValue( @Nullable String operator )
  {
    return !"empty".equals( operator ) && !"notEmpty".equals( operator );
  }

  /**
   * Operators each value type accepts in validation; apart from BOOLEAN, which also allows
   * notEquals, empty and notEmpty here, the sets match the operator lists offered in the editor.
   */
  private static boolean isOperatorAllowed( @Nonnull FilterValueType type, @Nullable String operator )
  {
    return switch( type )
    {
      case TEXT, TEXT_AREA -> "equals".equals( operator ) || "notEquals".equals( operator ) || "contains".equals( operator )
                              || "startsWith".equals( operator ) || "endsWith".equals( operator ) || "empty".equals( operator )
                              || "notEmpty".equals( operator );
      case BOOLEAN -> "equals".equals( operator ) || "notEquals".equals( operator ) || "empty".equals( operator )
                      || "notEmpty".equals( operator );
      case INTEGER, DOUBLE, CURRENCY, DATE, TIME -> "equals".equals( operator ) || "notEquals".equals( operator )
                                                    || "greater".equals( operator ) || "less".equals( operator )
                                                    || "empty".equals( operator ) || "notEmpty".equals( operator );
      case ACCOUNT_TYPE, SELECT -> "equals".equals( operator ) || "notEquals".equals( operator ) || "empty".equals( operator )
                                   || "notEmpty".equals( operator );
      default -> "equals".equals( operator ) || "notEquals".equals( operator ) || "contains".equals( operator )
                 || "startsWith".equals( operator ) || "endsWith".equals( operator ) || "empty".equals( operator )
                 || "notEmpty".equals( operator ) || "greater".equals( operator ) || "less".equals( operator );
    };
  }

  /**
   * Looks up a localized message by key through the plugin's message bundle, passing args along.
   */
  private static String msg( String key, Object... args )
  {
    return UsersAndGroupsManagerServerPlugin.MSG.getMsg( key, args );
  }

}
