// Stand-in of the host program's Type (the host is not available; see README.md): whether an entry of the users
// and groups store is a user or a group.
package com.inet.usersandgroups.api.ui;

public enum Type {
    user, group
}
