// Stand-in of the host program's CoreUserFieldDefinition (the host is not available; see README.md): marks a user
// field definition as a core field of the account.
package com.inet.usersandgroups.api.ui.fields.user;

public interface CoreUserFieldDefinition {
}
