// Stand-in of the host program's AuthenticationGroupNameFieldDefinition (the host is not available; see
// README.md): the name of an authentication group, shown in the general panel of authentication groups.
package com.inet.usersandgroups.api.ui.fields.group;

public class AuthenticationGroupNameFieldDefinition extends GroupNameFieldDefinition {

    /**
     * @param priority the sort priority in the panel
     */
    public AuthenticationGroupNameFieldDefinition( int priority ) {
        super( "group.auth.general", priority );
    }
}
