/*
 * Greys out the edit form of inactive accounts and groups. Given a user or group and its field
 * values keyed by field name, it disables every value in place when the receiver is inactive. It
 * leaves the map untouched when the receiver is null or active. The map's entries are not added or
 * removed, only their enabled flag changes.
 */
package com.inet.usersandgroupsmanager.server;

import com.inet.usersandgroups.api.FieldValueModifier;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.ui.fields.values.FieldValue;
import com.inet.usersandgroups.api.user.UserAccount;

import java.util.Map;

/**
 * Deactivate the field values of accounts and groups if the account or group is
 * inactive.
 */
public class InactiveFieldValueModifier implements FieldValueModifier
{
    /**
     * {@inheritDoc}
     */
    @Override
    public void modifyUserFieldValues( UserAccount receiver, Map<String, FieldValue> fieldvalues )
    {
        // A null receiver ends the call early, so a new entry with no account yet keeps its fields
        // editable.
        if( receiver == null )
        {
            return;
        }
        if( receiver.isActive() )
        {
            return;
        }
        // Values are changed in place through the map's entries; an empty map is a no-op.
        for( Map.Entry<String, FieldValue> entry : fieldvalues.entrySet() )
        {
            entry.getValue().setEnabled( false );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void modifyGroupFieldValues( UserGroupInfo receiver, Map<String, FieldValue> fieldValue )
    {
        // Same rule as for users: null or active groups keep their fields as they are.
        if( receiver == null )
        {
            return;
        }
        if( receiver.isActive() )
        {
            return;
        }
        for( Map.Entry<String, FieldValue> entry : fieldValue.entrySet() )
        {
            entry.getValue().setEnabled( false );
        }
    }
}
