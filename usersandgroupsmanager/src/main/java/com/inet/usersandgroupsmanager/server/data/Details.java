/*
 * Holds the JSON data shown for one user or group entry: its display texts, last modification
 * time, group type, level, and its parent and child memberships. The constructor sets five values.
 * The parents, children and full display name stay null until their setters are called.
 */
package com.inet.usersandgroupsmanager.server.data;

import com.inet.annotations.JsonData;
import com.inet.usersandgroups.api.ui.fields.values.MemberChild;
import com.inet.usersandgroups.api.ui.fields.values.MemberParent;

import java.util.List;

@JsonData
public class Details {
    private String displayName;
    private String otherDetail;
    private String fullDisplayName;
    /**
     * lastModified, groupType and level are set only by the public constructor and have no
     * getters; they are written out with the JSON.
     */
    private long lastModified;
    private String groupType;
    private int level;

    private List<MemberParent> parents;
    private List<MemberChild> children;

    /**
     * Private no-argument constructor, not called in this code; it lets reflective JSON
     * deserialization create instances.
     */
    private Details() {

    }

    public Details(String displayName, String otherDetail, long lastModified,  String groupType, int level) {
        this.displayName = displayName;
        this.otherDetail = otherDetail;
        this.lastModified = lastModified;
        this.groupType = groupType;
        this.level = level;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName( String displayName) {
        this.displayName = displayName;
    }

    public String getOtherDetail() {
        return otherDetail;
    }

    public void setOtherDetail(String otherDetail) {
        this.otherDetail = otherDetail;
    }

    /**
     * Stores the given list itself, without a copy, so later changes by the caller show up in the
     * output.
     */
    public void setParents( List<MemberParent> parent) {
        this.parents = parent;
    }

    public void setChildren(List<MemberChild> children) {
        this.children = children;
    }

    public void setFullDisplayName(String fullDisplayName) {
        this.fullDisplayName = fullDisplayName;
    }
}
