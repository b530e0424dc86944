// Stand-in of the host program's IntegerListGroupFieldDefinition (the host is not available; see README.md): a
// field of the group details for a group field whose value is a list of integers. The stand-in host makes no such
// field; the plug-in only tests for the type.
package com.inet.usersandgroups.api.ui.fields.group;

import java.util.List;

import com.inet.usersandgroups.api.UserGroupField;

public abstract class IntegerListGroupFieldDefinition extends GroupFieldDefinition<List<Integer>> {

    /**
     * @param groupField the group field
     * @param groupKey the key of the panel that shows the field
     * @param priority the sort priority in the panel
     */
    protected IntegerListGroupFieldDefinition( UserGroupField<List<Integer>> groupField, String groupKey, int priority ) {
        super( groupField, groupKey, "fieldtype_integer_list", priority );
    }
}
