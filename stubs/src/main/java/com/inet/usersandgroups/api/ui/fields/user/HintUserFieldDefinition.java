// Stand-in of the host program's HintUserFieldDefinition (the host is not available; see README.md): a fixed hint
// text shown in a panel of the user details; it holds no value of the account. The stand-in host makes no such
// field; the plug-in only tests for the type.
package com.inet.usersandgroups.api.ui.fields.user;

public abstract class HintUserFieldDefinition extends UserFieldDefinition<String> {

    /**
     * @param fieldKey the key of the field
     * @param groupKey the key of the panel that shows the field
     * @param priority the sort priority in the panel
     */
    protected HintUserFieldDefinition( String fieldKey, String groupKey, int priority ) {
        super( fieldKey, groupKey, "fieldtype_hint", priority );
    }
}
