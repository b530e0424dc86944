// Stand-in of the host program's FieldDefinition (the host is not available; see README.md): a field in a panel of
// the user or group details, with its key, the key of its panel, its display type and its priority.
package com.inet.usersandgroups.api.ui.fields;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import com.inet.classloader.I18nMessages;
import com.inet.field.ConfigurableField;
import com.inet.field.SelectOption;
import com.inet.field.SelectOptionResult;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.permissions.Permission;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.FieldValidationException;
import com.inet.usersandgroups.api.groups.GroupType;
import com.inet.usersandgroups.api.groups.GroupTypeDef;
import com.inet.usersandgroups.api.groups.MembershipType;
import com.inet.usersandgroups.api.ui.Type;

/**
 * @param <T> the type of the field's value
 */
public abstract class FieldDefinition<T> implements ConfigurableField {

    /** the messages of the host's field and panel definitions */
    protected static final I18nMessages MSG = new I18nMessages( "com.inet.usersandgroups.api.ui.LanguageResources", FieldDefinition.class );

    private final String fieldKey;

    private final String groupKey;

    private final String displayType;

    private final int priority;

    /**
     * @param fieldKey the key of the field
     * @param groupKey the key of the panel that shows the field
     * @param displayType how the client shows the field, e.g. fieldtype_string
     * @param priority the sort priority in the panel, lower first
     */
    protected FieldDefinition( String fieldKey, String groupKey, String displayType, int priority ) {
        this.fieldKey = fieldKey;
        this.groupKey = groupKey;
        this.displayType = displayType;
        this.priority = priority;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    /**
     * @return the key of the panel that shows the field
     */
    public String getGroupKey() {
        return groupKey;
    }

    public String getDisplayType() {
        return displayType;
    }

    public int getPriority() {
        return priority;
    }

    /**
     * @return whether the field belongs to users or to groups
     */
    public abstract Type getGroupingType();

    /**
     * @return the label of the field
     */
    public String getLabel() {
        return MSG.getMsg( "field." + fieldKey );
    }

    /**
     * @return null: the host's definitions have no description
     */
    @Override
    public String getDescription() {
        return null;
    }

    /**
     * Converts a value sent by the client into the field's value.
     * @param value the text of the value
     * @return the value
     */
    public abstract T convertFromString( String value );

    /**
     * @param value a value of the field
     * @return the text sent to the client: the JSON text of the value, null for null
     */
    protected String toFieldText( T value ) {
        return value == null ? null : new Json().toJson( value );
    }

    /**
     * @param value a value of the field
     * @param type the type the value must have
     * @throws FieldValidationException if the value is not null and not of the type
     */
    protected void checkType( Object value, Class<?> type ) {
        if( value != null && !type.isInstance( value ) ) {
            throw invalidValue();
        }
    }

    /**
     * @return the exception for a value that is not valid for this field
     */
    protected FieldValidationException invalidValue() {
        return new FieldValidationException( MSG.getMsg( "field.invalidvalue", getLabel() ) );
    }

    /**
     * Filters options by a search term and returns one page of them.
     * @param options all options
     * @param searchTerm the text the label or value must contain, case-insensitive; null or empty for all
     * @param offset the number of matching options to skip
     * @param count the maximum number of options to return
     * @return the page and the number of all matching options
     */
    protected static SelectOptionResult findOptions( List<SelectOption> options, String searchTerm, int offset, int count ) {
        String term = searchTerm == null ? "" : searchTerm.trim().toLowerCase( Locale.ROOT );
        List<SelectOption> matching = new ArrayList<>();
        for( SelectOption option : options ) {
            if( term.isEmpty() || contains( option.getLabel(), term ) || contains( option.getValue(), term ) ) {
                matching.add( option );
            }
        }
        int from = Math.min( Math.max( offset, 0 ), matching.size() );
        int to = (int)Math.min( (long)from + Math.max( count, 0 ), matching.size() );
        return new SelectOptionResult( new ArrayList<>( matching.subList( from, to ) ), matching.size() );
    }

    private static boolean contains( String text, String lowerCaseTerm ) {
        return text != null && text.toLowerCase( Locale.ROOT ).contains( lowerCaseTerm );
    }

    /**
     * @param spm the plug-in manager that holds the group type definitions
     * @param type a group type
     * @return its definition, or null if none is registered
     */
    protected static GroupTypeDef findGroupTypeDef( ServerPluginManager spm, GroupType type ) {
        for( GroupTypeDef def : spm.get( GroupTypeDef.class ) ) {
            if( def.getGroupType().equals( type ) ) {
                return def;
            }
        }
        return null;
    }

    /**
     * @param def the definition of a group type, or null
     * @param keys keys of membership types, as texts
     * @return the membership types of the group type with these keys
     * @throws FieldValidationException if the group type has no membership type of one of the keys
     */
    protected Set<MembershipType> toMembershipTypes( GroupTypeDef def, Collection<?> keys ) {
        Set<MembershipType> types = new HashSet<>();
        for( Object element : keys ) {
            String key = (String)element;
            MembershipType found = null;
            if( def != null ) {
                for( MembershipType type : def.getMembershipTypes() ) {
                    if( type.getKey().equals( key ) ) {
                        found = type;
                    }
                }
            }
            if( found == null ) {
                throw invalidValue();
            }
            types.add( found );
        }
        return types;
    }

    /**
     * @param types membership types
     * @return their keys
     */
    protected static List<String> toKeys( Collection<MembershipType> types ) {
        List<String> keys = new ArrayList<>();
        for( MembershipType type : types ) {
            keys.add( type.getKey() );
        }
        return keys;
    }

    /**
     * Reads memberships sent by the client: a JSON array whose elements are IDs or objects with "id" and
     * "membershipTypes" (an array of membership type keys).
     * @param text the JSON text, null or empty for none
     * @return the membership type keys by member or group ID, in the order sent
     * @throws FieldValidationException if the text is no such array
     */
    protected Map<GUID, Set<String>> parseMemberships( String text ) {
        Map<GUID, Set<String>> result = new LinkedHashMap<>();
        if( text == null || text.trim().isEmpty() ) {
            return result;
        }
        try {
            for( Object element : parseArray( text ) ) {
                Set<String> keys = new LinkedHashSet<>();
                Object id = element;
                if( element instanceof Map ) {
                    id = ((Map<?, ?>)element).get( "id" );
                    Object types = ((Map<?, ?>)element).get( "membershipTypes" );
                    if( types instanceof List ) {
                        for( Object type : (List<?>)types ) {
                            keys.add( (String)type );
                        }
                    }
                }
                result.put( new GUID( (String)id ), keys );
            }
        } catch( RuntimeException e ) {
            throw invalidValue();
        }
        return result;
    }

    /**
     * @param text a JSON text
     * @return the elements of the JSON array; an object with one array property yields that array's elements
     * @throws RuntimeException if the text is no JSON array
     */
    protected static List<?> parseArray( String text ) {
        Object parsed = new Json().fromJson( text, Object.class );
        if( parsed instanceof Map && ((Map<?, ?>)parsed).size() == 1 ) {
            parsed = ((Map<?, ?>)parsed).values().iterator().next();
        }
        if( !(parsed instanceof List) ) {
            throw new IllegalArgumentException( "No JSON array: " + text );
        }
        return (List<?>)parsed;
    }

    /**
     * @param value a value of a membership field: the membership type keys by member or group ID
     * @param isValidID tells whether an ID may be a member or group of the field
     * @throws FieldValidationException if the value is not null and not such a map, or holds an ID that is not valid
     */
    protected void checkMemberships( Object value, Predicate<GUID> isValidID ) {
        checkType( value, Map.class );
        if( value != null ) {
            for( Map.Entry<?, ?> entry : ((Map<?, ?>)value).entrySet() ) {
                checkType( entry.getKey(), GUID.class );
                checkType( entry.getValue(), Set.class );
                if( !isValidID.test( (GUID)entry.getKey() ) ) {
                    throw invalidValue();
                }
            }
        }
    }

    /**
     * Reads texts sent by the client.
     * @param text a JSON array of texts, null or empty for none
     * @return the texts
     * @throws FieldValidationException if the text is no such array
     */
    protected List<String> parseStringList( String text ) {
        List<String> result = new ArrayList<>();
        if( text == null || text.trim().isEmpty() ) {
            return result;
        }
        try {
            for( Object element : parseArray( text ) ) {
                result.add( (String)element );
            }
        } catch( RuntimeException e ) {
            throw invalidValue();
        }
        return result;
    }

    /**
     * Computes the membership changes from the current to the desired memberships: a new membership is added even
     * without types; a dropped membership is removed with the types it had; a kept membership adds and removes the
     * types that differ.
     * @param current the current membership types by ID
     * @param desired the desired membership types by ID
     * @param toAdd receives the memberships and types to add
     * @param toRemove receives the memberships and types to remove
     */
    protected static void diffMemberships( Map<GUID, Set<MembershipType>> current, Map<GUID, Set<MembershipType>> desired, Map<GUID, Set<MembershipType>> toAdd, Map<GUID, Set<MembershipType>> toRemove ) {
        for( Map.Entry<GUID, Set<MembershipType>> entry : desired.entrySet() ) {
            Set<MembershipType> had = current.get( entry.getKey() );
            Set<MembershipType> added = new HashSet<>( entry.getValue() );
            if( had == null ) {
                toAdd.put( entry.getKey(), added );
                continue;
            }
            added.removeAll( had );
            Set<MembershipType> removed = new HashSet<>( had );
            removed.removeAll( entry.getValue() );
            if( !added.isEmpty() ) {
                toAdd.put( entry.getKey(), added );
            }
            if( !removed.isEmpty() ) {
                toRemove.put( entry.getKey(), removed );
            }
        }
        for( Map.Entry<GUID, Set<MembershipType>> entry : current.entrySet() ) {
            if( !desired.containsKey( entry.getKey() ) ) {
                toRemove.put( entry.getKey(), new HashSet<>( entry.getValue() ) );
            }
        }
    }

    /**
     * Reads permissions sent by the client: a JSON array whose elements are permission keys or objects with "key"
     * and "granted"; an object counts only if granted is true.
     * @param text the JSON text, null or empty for none
     * @return the permissions
     * @throws FieldValidationException if the text is no such array or names an unknown permission
     */
    protected Set<Permission> parsePermissions( String text ) {
        Set<Permission> result = new HashSet<>();
        if( text == null || text.trim().isEmpty() ) {
            return result;
        }
        try {
            for( Object element : parseArray( text ) ) {
                if( element instanceof Map ) {
                    if( Boolean.TRUE.equals( ((Map<?, ?>)element).get( "granted" ) ) ) {
                        result.add( Permission.valueOf( (String)((Map<?, ?>)element).get( "key" ) ) );
                    }
                } else {
                    result.add( Permission.valueOf( (String)element ) );
                }
            }
        } catch( RuntimeException e ) {
            throw invalidValue();
        }
        return result;
    }

    /**
     * @param value a value of the field
     * @param collectionType the collection type the value must have, e.g. List
     * @param elementType the type each element must have
     * @throws FieldValidationException if the value is not null and not such a collection of such elements
     */
    protected void checkElements( Object value, Class<?> collectionType, Class<?> elementType ) {
        checkType( value, collectionType );
        if( value != null ) {
            for( Object element : (Collection<?>)value ) {
                checkType( element, elementType );
            }
        }
    }

    /**
     * Computes the permission changes from the current to the desired permissions.
     * @param current the permissions held now
     * @param desired the permissions to hold, null for none
     * @param toAdd receives the permissions to add
     * @param toRemove receives the permissions to remove
     */
    protected static void diffPermissions( Set<Permission> current, Set<?> desired, Set<Permission> toAdd, Set<Permission> toRemove ) {
        Set<?> wanted = desired == null ? Set.of() : desired;
        for( Object permission : wanted ) {
            if( !current.contains( permission ) ) {
                toAdd.add( (Permission)permission );
            }
        }
        for( Permission permission : current ) {
            if( !wanted.contains( permission ) ) {
                toRemove.add( permission );
            }
        }
    }

    /**
     * One membership as sent to the client.
     * @param id the ID of the member or group
     * @param type whether it is a user or a group
     * @param displayName its display name
     * @param membershipTypes the keys of the membership types
     */
    protected record MembershipEntry( GUID id, Type type, String displayName, List<String> membershipTypes ) {

        /**
         * Public, so that subclasses in other packages can create entries.
         */
        public MembershipEntry {
        }
    }
}
