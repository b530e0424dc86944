// Stand-in of the host program's editability of a user field (the host is not available; see README.md): whether
// the value of a user field definition can be changed.
package com.inet.usersandgroups.api.ui.fields.user;

public enum Editability {

    /** the value can be changed; the stand-in's definitions are all editable */
    Editable;

    public boolean isEditable() {
        return this == Editable;
    }
}
