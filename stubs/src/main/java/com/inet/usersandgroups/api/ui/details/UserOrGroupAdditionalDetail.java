// Stand-in of the host program's UserOrGroupAdditionalDetail (the host is not available; see README.md): a
// labelled link shown in the details of a user or group.
package com.inet.usersandgroups.api.ui.details;

public interface UserOrGroupAdditionalDetail {

    String getLabel();

    /**
     * @return the link target
     */
    String getHref();
}
