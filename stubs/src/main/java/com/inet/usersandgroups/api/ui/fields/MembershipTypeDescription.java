// Stand-in of the host program's MembershipTypeDescription (the host is not available; see README.md): a
// membership type of a group type, as sent to the client.
package com.inet.usersandgroups.api.ui.fields;

import com.inet.annotations.JsonData;

@JsonData
public class MembershipTypeDescription {

    private final String key;

    private final String displayName;

    private final String groupType;

    /**
     * @param key the key of the membership type
     * @param displayName its display name
     * @param groupType the name of the group type
     */
    public MembershipTypeDescription( String key, String displayName, String groupType ) {
        this.key = key;
        this.displayName = displayName;
        this.groupType = groupType;
    }
}
