// Stand-in of the host program's GroupAvatar (the host is not available; see README.md): the uploaded picture of a
// group. The stand-in keeps no uploaded pictures, so no group has one.
package com.inet.plugin.image;

import java.io.InputStream;

import com.inet.usersandgroups.api.groups.UserGroupInfo;

public class GroupAvatar {

    /**
     * @param group a group
     * @return whether a picture was uploaded for the group: never in the stand-in
     */
    public static boolean hasAvatar( UserGroupInfo group ) {
        return false;
    }

    /**
     * @param group a group
     * @return the uploaded PNG picture of the group, null if it has none (always, in the stand-in)
     */
    public static InputStream getAvatarInputStream( UserGroupInfo group ) {
        return null;
    }
}
