/*
 * Describes the set-user-field action to the task planner: it builds the editor form, checks a
 * saved definition, turns it into a SetUserFieldAction and writes a one-line summary. The form has
 * a select of user field keys and one value input per display type, plus one input for each
 * single-select user field. Visibility conditions on the selected key make only the matching input
 * appear. getFieldValue reverses that mapping and reads the property that belongs to the chosen
 * field's display type. validate, createInstanceFrom and getSummary share this lookup, so a new
 * display type must be added to valueKeyFor and applyFieldConditions alike.
 */
package com.inet.usersandgroupsmanager.server.taskplanner.action;

import com.inet.field.SelectOption;
import com.inet.id.GUID;
import com.inet.taskplanner.server.api.action.ResultActionDefinition;
import com.inet.taskplanner.server.api.action.ResultActionFactory;
import com.inet.taskplanner.server.api.action.ResultActionInfo;
import com.inet.taskplanner.server.api.common.SummaryEntry;
import com.inet.taskplanner.server.api.common.SummaryInfo;
import com.inet.taskplanner.server.api.error.ValidationException;
import com.inet.taskplanner.server.api.field.BooleanField;
import com.inet.taskplanner.server.api.field.CurrencyField;
import com.inet.taskplanner.server.api.field.DateField;
import com.inet.taskplanner.server.api.field.FieldCondition;
import com.inet.taskplanner.server.api.field.FloatField;
import com.inet.taskplanner.server.api.field.NumberField;
import com.inet.taskplanner.server.api.field.SelectField;
import com.inet.taskplanner.server.api.field.SelectInputField;
import com.inet.taskplanner.server.api.field.TextAreaField;
import com.inet.taskplanner.server.api.field.TextField;
import com.inet.taskplanner.server.api.field.TimeField;
import com.inet.taskplanner.server.api.result.ResultFlavor;
import com.inet.usersandgroups.api.ui.fields.user.SelectUserFieldDefinition;
import com.inet.usersandgroups.api.ui.fields.user.UserFieldDefinition;
import com.inet.usersandgroupsmanager.UsersAndGroupsManagerServerPlugin;
import com.inet.usersandgroupsmanager.server.taskplanner.UserFieldUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Factory for set-user-field actions.
 */
public class SetUserFieldActionFactory extends ResultActionFactory<SetUserFieldAction> {

    public SetUserFieldActionFactory() {
        super( "result.usersandgroups.set-user-field" );
    }

    @Override
    public List<ResultFlavor> getSupportedFlavors( ResultActionDefinition definition ) {
        // The action yields no result data, so it only declares the NONE flavor.
        return Collections.singletonList( ResultFlavor.NONE );
    }

    @Override
    public ResultActionInfo getInformation( @Nullable GUID taskExecutionId ) {
        List<com.inet.taskplanner.server.api.field.Field> fields = new ArrayList<>();

        TextField userId = new TextField( "userId", message( "taskplanner.action.user.userId" ) );
        // The default is a placeholder rather than a concrete id; validate accepts it and saves it
        // unchanged.
        userId.setValue( "{user.id}" );
        fields.add( userId );

        SelectField fieldToSet = new SelectField( "fieldToSet",
                                                  message( "taskplanner.action.setUserField.field" ),
                                                  UserFieldUtils.getUserFieldLocalizedKeys() );
        // Preselects the first known user field so one value input is visible at once; if there
        // are no definitions the select starts empty.
        UserFieldUtils.getAllUserFieldDefinitions().stream().findFirst()
                .ifPresent( definition -> fieldToSet.setValue( definition.getFieldKey() ) );
        fields.add( fieldToSet );

        TextField textValue = new TextField( "textValueToSet",
                                             message( "taskplanner.action.setUserField.value" ) );
        TextAreaField textAreaValue = new TextAreaField( "textAreaValueToSet",
                                             message( "taskplanner.action.setUserField.value" ) );
        BooleanField booleanValue = new BooleanField( "booleanValueToSet",
                                                      message( "taskplanner.action.setUserField.value" ) );
        NumberField numberValue = new NumberField( "numberValueToSet",
                                                   message( "taskplanner.action.setUserField.value" ) );
        FloatField floatValue = new FloatField( "floatValueToSet",
                                                message( "taskplanner.action.setUserField.value" ) );
        CurrencyField currencyValue = new CurrencyField( "currencyValueToSet",
                                                         message( "taskplanner.action.setUserField.value" ) );
        DateField dateValue = new DateField( "dateValueToSet",
                                             message( "taskplanner.action.setUserField.value" ) );
        TimeField timeValue = new TimeField( "timeValueToSet",
                                             message( "taskplanner.action.setUserField.value" ) );
        // Plain text input for select fields that are not single-select; single-select fields get
        // their own inputs from buildSelectValueFields.
        TextField selectValue = new TextField( "selectValueToSet",
                                               message( "taskplanner.action.setUserField.selectValue" ) );
        List<com.inet.taskplanner.server.api.field.Field> selectValueFields = buildSelectValueFields( fieldToSet );
        // Every generic value input gets at least one condition here. Without these conditions,
        // all nine inputs would show at the same time.
        applyFieldConditions( fieldToSet, textValue, textAreaValue, booleanValue, numberValue, floatValue, currencyValue,
                              dateValue, timeValue, selectValue );
        fields.add( textValue );
        fields.add( textAreaValue );
        fields.add( booleanValue );
        fields.add( numberValue );
        fields.add( floatValue );
        fields.add( currencyValue );
        fields.add( dateValue );
        fields.add( timeValue );
        fields.add( selectValue );
        // Per-field select inputs come last, after the generic inputs, in the order of
        // getAllUserFieldDefinitions.
        fields.addAll( selectValueFields );

        URL iconUrl = this.getClass().getResource( "/com/inet/usersandgroupsmanager/taskplanner/user_setfields_action_32.svg" );
        return new ResultActionInfo( getExtensionName(),
                                     message( "taskplanner.action.setUserField.name" ),
                                     message( "taskplanner.action.setUserField.description" ),
                                     iconUrl, "taskplanner.action.set-user-field", fields );
    }

    @Override
    protected void validate( @Nonnull ResultActionDefinition definition, @Nullable GUID taskExecutionId )
            throws ValidationException {
        List<String> errorMessages = new ArrayList<>();
        String userId = definition.getProperty( "userId" );
        // A missing or blank user id is reported, but checking goes on so all errors come back
        // together.
        if( (userId == null || userId.isBlank()) && !containsPlaceholder( userId ) ) {
            errorMessages.add( message( "taskplanner.action.user.validation.userId" ) );
        }

        UserFieldDefinition<?> fieldDefinition = UserFieldUtils.findUserFieldDefinition( definition.getProperty( "fieldToSet" ) );
        if( fieldDefinition == null ) {
            errorMessages.add( message( "taskplanner.action.setUserField.validation.fieldMissing" ) );
        } else {
            String fieldValue = getFieldValue( definition, fieldDefinition );
            // A value with a placeholder can only be known at run time, so test-saving it is
            // skipped here.
            if( !containsPlaceholder( fieldValue ) ) {
                try {
                    // A trial save with the text value; a RuntimeException becomes a message
                    // naming the field label and the exception text.
                    UserFieldUtils.saveFieldValue( fieldDefinition, fieldValue );
                } catch( RuntimeException e ) {
                    errorMessages.add( message( "taskplanner.action.setUserField.validation.value",
                                                UserFieldUtils.getFieldLabel( fieldDefinition.getFieldKey() ),
                                                e.getMessage() ) );
                }
            }
        }

        // All collected messages are thrown together in one ValidationException.
        if( !errorMessages.isEmpty() ) {
            throw new ValidationException( errorMessages );
        }
    }

    @Override
    protected SetUserFieldAction createInstanceFrom( @Nonnull ResultActionDefinition definition, @Nullable GUID taskExecutionId ) {
        UserFieldDefinition<?> fieldDefinition = UserFieldUtils.findUserFieldDefinition( definition.getProperty( "fieldToSet" ) );
        // An unknown key is passed through raw so the action's own check reports it when it runs.
        String fieldKey = fieldDefinition == null ? definition.getProperty( "fieldToSet" ) : fieldDefinition.getFieldKey();
        // With no definition there is no value key to read, so the action gets null.
        String value = fieldDefinition == null ? null : getFieldValue( definition, fieldDefinition );
        return new SetUserFieldAction( definition.getProperty( "userId" ), fieldKey, value, taskExecutionId );
    }

    @Override
    public SummaryInfo getSummary( @Nonnull ResultActionDefinition definition ) {
        List<SummaryEntry> entries = new ArrayList<>();
        UserFieldDefinition<?> fieldDefinition = UserFieldUtils.findUserFieldDefinition( definition.getProperty( "fieldToSet" ) );
        // An unknown key is shown as stored, with an empty value in the summary text.
        String fieldName = fieldDefinition == null ? definition.getProperty( "fieldToSet" ) : UserFieldUtils.getFieldLabel( fieldDefinition.getFieldKey() );
        String valueName = fieldDefinition == null ? "" : getDisplayValue( definition, fieldDefinition );
        entries.add( new SummaryEntry( null, message( "taskplanner.action.setUserField.summary", fieldName, valueName, definition.getProperty( "userId" ) ) ) );
        return new SummaryInfo( entries );
    }

    @Override
    public @Nonnull String getKeywords() {
        return "user,account,field,users and groups";
    }

    /**
     * Returns the stored text for the chosen field, or an empty string when the property is
     * absent, so callers never get null.
     */
    private static @Nonnull String getFieldValue( @Nonnull ResultActionDefinition definition, @Nonnull UserFieldDefinition<?> fieldDefinition ) {
        if( UserFieldUtils.isSingleSelectField( fieldDefinition ) ) {
            // Single-select fields read their own per-field key first; the shared selectValueToSet
            // key is a fallback for definitions that only carry that key.
            String value = definition.getProperty( selectValueKey( fieldDefinition.getFieldKey() ) );
            if( value == null ) {
                value = definition.getProperty( "selectValueToSet" );
            }
            return value == null ? "" : value;
        }
        String valueKey = valueKeyFor( fieldDefinition );
        String value = definition.getProperty( valueKey );
        // Boolean inputs may be stored in several spellings, so they are reduced to 0 or 1 before
        // use.
        if( valueKey.equals( "booleanValueToSet" ) ) {
            value = normalizeBoolean( value );
        }
        return value == null ? "" : value;
    }

    private static @Nullable String normalizeBoolean( @Nullable String value ) {
        // Absent, blank, "false" in any case and "0" all mean false, so an untouched checkbox
        // stores "0".
        if( value == null || value.isBlank() || "false".equalsIgnoreCase( value ) || "0".equals( value ) ) {
            return "0";
        }
        // For example "TRUE" gives "1".
        if( "true".equalsIgnoreCase( value ) || "1".equals( value ) ) {
            return "1";
        }
        // Anything else, such as a placeholder, is returned unchanged.
        return value;
    }

    /**
     * Same value as getFieldValue but readable: single-select values become their option label,
     * and boolean 0 or 1 become the localized true or false text.
     */
    private static @Nonnull String getDisplayValue( @Nonnull ResultActionDefinition definition, @Nonnull UserFieldDefinition<?> fieldDefinition ) {
        String value = getFieldValue( definition, fieldDefinition );
        if( UserFieldUtils.isSingleSelectField( fieldDefinition ) ) {
            return UserFieldUtils.getSelectLabel( fieldDefinition, value );
        }
        // Values other than 0 or 1 for a boolean field, such as a placeholder, fall through and
        // show as stored.
        if( "fieldtype_boolean".equals( fieldDefinition.getDisplayType() ) ) {
            if( "1".equals( value ) ) {
                return boolLabel( true );
            }
            if( "0".equals( value ) ) {
                return boolLabel( false );
            }
        }
        return value;
    }

    private static @Nonnull String boolLabel( boolean value ) {
        // The true and false texts come from the shared field message bundle, not from this
        // plugin's messages.
        return com.inet.field.Field.MSG.getMsg( value ? "true" : "false" );
    }

    private static @Nonnull String valueKeyFor( @Nonnull UserFieldDefinition<?> fieldDefinition ) {
        // Must match the grouping in applyFieldConditions, otherwise the value read would come
        // from an input that was hidden for this field.
        switch( fieldDefinition.getDisplayType() ) {
            case "fieldtype_boolean":
                return "booleanValueToSet";
            case "fieldtype_integer":
                return "numberValueToSet";
            case "fieldtype_double":
                return "floatValueToSet";
            case "fieldtype_currency":
                return "currencyValueToSet";
            case "fieldtype_date":
            case "fieldtype_date_time":
                return "dateValueToSet";
            case "fieldtype_time":
                return "timeValueToSet";
            // Reached for select fields that are not single-select; single-select fields are
            // handled before valueKeyFor is called.
            case "fieldtype_select":
                return "selectValueToSet";
            case "fieldtype_multiline":
            case "fieldtype_string_list":
                return "textAreaValueToSet";
            case "fieldtype_string":
            case "fieldtype_comma_separated":
            default:
                // Unknown display types share the plain text input, matching the default branch in
                // applyFieldConditions.
                return "textValueToSet";
        }
    }

    /**
     * Builds one visibility condition per user field, of the form "fieldToSet equals this key",
     * and files it under the input for that field's display type. Each input then shows for any of
     * its fields.
     */
    private static void applyFieldConditions( @Nonnull SelectField fieldToSet, @Nonnull TextField textValue,
                                              @Nonnull TextAreaField textAreaValue,
                                              @Nonnull BooleanField booleanValue, @Nonnull NumberField numberValue,
                                              @Nonnull FloatField floatValue, @Nonnull CurrencyField currencyValue,
                                              @Nonnull DateField dateValue, @Nonnull TimeField timeValue,
                                              @Nonnull TextField selectValue ) {
        List<FieldCondition> textConditions = new ArrayList<>();
        List<FieldCondition> textAreaConditions = new ArrayList<>();
        List<FieldCondition> booleanConditions = new ArrayList<>();
        List<FieldCondition> numberConditions = new ArrayList<>();
        List<FieldCondition> floatConditions = new ArrayList<>();
        List<FieldCondition> currencyConditions = new ArrayList<>();
        List<FieldCondition> dateConditions = new ArrayList<>();
        List<FieldCondition> timeConditions = new ArrayList<>();
        List<FieldCondition> selectConditions = new ArrayList<>();

        for( UserFieldDefinition<?> userField : UserFieldUtils.getAllUserFieldDefinitions() ) {
            // The conditions of one input are read as alternatives; for example, two boolean
            // fields give the boolean input two conditions, and it shows when either key is
            // chosen.
            FieldCondition condition = FieldCondition.visible( fieldToSet, FieldCondition.OP.equals, userField.getFieldKey() );
            switch( userField.getDisplayType() ) {
                case "fieldtype_boolean":
                    booleanConditions.add( condition );
                    break;
                case "fieldtype_integer":
                    numberConditions.add( condition );
                    break;
                case "fieldtype_double":
                    floatConditions.add( condition );
                    break;
                case "fieldtype_currency":
                    currencyConditions.add( condition );
                    break;
                case "fieldtype_date":
                case "fieldtype_date_time":
                    dateConditions.add( condition );
                    break;
                case "fieldtype_time":
                    timeConditions.add( condition );
                    break;
                case "fieldtype_select":
                    // Single-select fields are left out here because their own input from
                    // buildSelectValueFields already has the condition.
                    if( !UserFieldUtils.isSingleSelectField( userField ) ) {
                        selectConditions.add( condition );
                    }
                    break;
                case "fieldtype_multiline":
                case "fieldtype_string_list":
                    textAreaConditions.add( condition );
                    break;
                case "fieldtype_string":
                case "fieldtype_comma_separated":
                default:
                    textConditions.add( condition );
                    break;
            }
        }

        // Inputs that no user field maps to still get a condition from withDefaultCondition
        // instead of an empty list.
        textValue.setConditions( withDefaultCondition( fieldToSet, textConditions ) );
        textAreaValue.setConditions( withDefaultCondition( fieldToSet, textAreaConditions ) );
        booleanValue.setConditions( withDefaultCondition( fieldToSet, booleanConditions ) );
        numberValue.setConditions( withDefaultCondition( fieldToSet, numberConditions ) );
        floatValue.setConditions( withDefaultCondition( fieldToSet, floatConditions ) );
        currencyValue.setConditions( withDefaultCondition( fieldToSet, currencyConditions ) );
        dateValue.setConditions( withDefaultCondition( fieldToSet, dateConditions ) );
        timeValue.setConditions( withDefaultCondition( fieldToSet, timeConditions ) );
        selectValue.setConditions( withDefaultCondition( fieldToSet, selectConditions ) );
    }

    /**
     * Creates one select input per single-select user field, keyed by selectValueKey, visible only
     * when that field is chosen. The input takes the field's custom-value setting and default
     * option.
     */
    private static @Nonnull List<com.inet.taskplanner.server.api.field.Field> buildSelectValueFields( @Nonnull SelectField fieldToSet ) {
        List<com.inet.taskplanner.server.api.field.Field> fields = new ArrayList<>();
        for( UserFieldDefinition<?> userField : UserFieldUtils.getAllUserFieldDefinitions() ) {
            if( !UserFieldUtils.isSingleSelectField( userField ) ) {
                continue;
            }
            SelectUserFieldDefinition selectField = (SelectUserFieldDefinition)userField;
            SelectInputField selectValue = new SelectInputField( selectValueKey( userField.getFieldKey() ),
                                                                 message( "taskplanner.action.setUserField.selectValue" ),
                                                                 -12345 );
            // A single condition on this field's own key, so at most one of these inputs is
            // visible at a time.
            selectValue.setConditions( List.of( FieldCondition.visible( fieldToSet, FieldCondition.OP.equals,
                                                                        userField.getFieldKey() ) ) );
            selectValue.setAllowCustomValues( selectField.allowsCustomValue() );
            // Without a default option the input starts empty, and getFieldValue then yields an
            // empty string.
            SelectOption defaultOption = UserFieldUtils.getDefaultOption( selectField );
            if( defaultOption != null ) {
                selectValue.setValue( defaultOption.getValue() );
                selectValue.setDisplay( defaultOption.getLabel() );
            }
            fields.add( selectValue );
        }
        return fields;
    }

    private static @Nonnull String selectValueKey( @Nonnull String fieldKey ) {
        // The property key that getFieldValue reads first for a single-select field.
        return UserFieldUtils.joinFieldKey( "selectValueToSet", fieldKey );
    }

    private static @Nonnull List<FieldCondition> withDefaultCondition( @Nonnull com.inet.taskplanner.server.api.field.Field fieldToSet,
                                                                       @Nonnull List<FieldCondition> conditions ) {
        // A non-empty list is returned as is.
        if( !conditions.isEmpty() ) {
            return conditions;
        }
        // With no matching user field, visibility hinges on the selected key starting with this
        // literal, not on an empty condition list.
        return List.of( FieldCondition.visible( fieldToSet, FieldCondition.OP.startswith, "not-a-user-field-key" ) );
    }

    static boolean containsPlaceholder( @Nullable String text ) {
        // True when the text holds both braces or both square brackets; their order is not
        // checked, so "a}b{" counts, while null is false.
        return text != null && (text.contains( "{" ) && text.contains( "}" ) || text.contains( "[" ) && text.contains( "]" ));
    }

    /**
     * Messages come from the plugin bundle, with args filled into the pattern.
     */
    private static String message( String key, Object... args ) {
        return UsersAndGroupsManagerServerPlugin.MSG.getMsg( key, args );
    }

}
