// Stand-in of the host program's ParentIdGroupFieldDefinition (the host is not available; see README.md): the
// parent of a group in the group tree, chosen from the other active groups of the same type; saving moves the
// group.
package com.inet.usersandgroups.api.ui.fields.group;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import com.inet.field.SelectOption;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.ui.fields.UserGroupUpdateData;
import com.inet.usersandgroups.api.ui.fields.values.FieldValue;

public class ParentIdGroupFieldDefinition extends SelectGroupFieldDefinition<GUID> {

    /**
     * @param groupKey the key of the panel that shows the field
     * @param priority the sort priority in the panel
     */
    public ParentIdGroupFieldDefinition( String groupKey, int priority ) {
        super( "parentid", groupKey, priority );
    }

    /**
     * @return none: the parent is no group field
     */
    @Override
    public Set<String> getAssociatedFieldKeys() {
        return Set.of();
    }

    /**
     * @return the active groups of the group's type (of all types for a new group) that are neither the group
     *         nor below it, ordered by display name
     */
    @Override
    protected List<SelectOption> getAllOptions( UserGroupInfo group ) {
        UserGroupManager manager = UserGroupManager.getInstance();
        List<UserGroupInfo> candidates = new ArrayList<>();
        for( UserGroupInfo candidate : manager.getAllGroups() ) {
            if( candidate.isActive() && (group == null || (candidate.getType().equals( group.getType() ) && !isSelfOrBelow( manager, candidate, group.getID() ))) ) {
                candidates.add( candidate );
            }
        }
        candidates.sort( Comparator.comparing( UserGroupInfo::getDisplayName, Comparator.nullsFirst( String.CASE_INSENSITIVE_ORDER ) ) );
        List<SelectOption> options = new ArrayList<>();
        for( UserGroupInfo candidate : candidates ) {
            options.add( new SelectOption( candidate.getID().toString(), candidate.getDisplayName() ) );
        }
        return options;
    }

    private static boolean isSelfOrBelow( UserGroupManager manager, UserGroupInfo candidate, GUID groupID ) {
        for( UserGroupInfo current = candidate; current != null; current = current.getParentID() == null ? null : manager.getGroup( current.getParentID() ) ) {
            if( current.getID().equals( groupID ) ) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return the parent as a select option {"value":ID,"label":display name}; no value for a top-level or new group
     */
    @Override
    public FieldValue<GUID> getFieldValue( UserGroupInfo group ) {
        UserGroupInfo parent = group == null || group.getParentID() == null ? null : UserGroupManager.getInstance().getGroup( group.getParentID() );
        return new FieldValue<>( parent == null ? null : new Json().toJson( new SelectOption( parent.getID().toString(), parent.getDisplayName() ) ) );
    }

    /**
     * @param value a select option in JSON form, a JSON string or the ID; null or empty for a top-level group
     * @throws com.inet.usersandgroups.api.FieldValidationException if it is no ID
     */
    @Override
    public GUID convertFromString( String value ) {
        if( value == null || value.trim().isEmpty() ) {
            return null;
        }
        try {
            return toID( value.trim() );
        } catch( RuntimeException e ) {
            throw invalidValue();
        }
    }

    private static GUID toID( String text ) {
        if( text.startsWith( "{" ) ) {
            return GUID.valueOf( new Json().fromJson( text, SelectOption.class ).getValue() );
        }
        if( text.startsWith( "\"" ) ) {
            return GUID.valueOf( new Json().fromJson( text, String.class ) );
        }
        return new GUID( text );
    }

    /**
     * The parent, given as ID or as text of the ID, must be an existing group.
     */
    @Override
    public void validate( Object value ) {
        GUID id;
        try {
            id = value instanceof String ? convertFromString( (String)value ) : (GUID)value;
        } catch( ClassCastException e ) {
            throw invalidValue();
        }
        if( id != null && UserGroupManager.getInstance().getGroup( id ) == null ) {
            throw invalidValue();
        }
    }

    /**
     * Sets the new parent if it differs.
     */
    @Override
    public void save( UserGroupInfo group, UserGroupUpdateData update, Object value ) {
        GUID id = value instanceof String ? convertFromString( (String)value ) : (GUID)value;
        if( group == null || !Objects.equals( group.getParentID(), id ) ) {
            update.setParentID( id );
        }
    }
}
