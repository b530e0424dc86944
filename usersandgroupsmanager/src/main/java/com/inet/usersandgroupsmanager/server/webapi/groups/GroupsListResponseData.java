package com.inet.usersandgroupsmanager.server.webapi.groups;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;
import com.inet.search.SearchResultEntry;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.List;

/**
 * Response listing information about matching groups.
 */
@JsonData
@Schema(
    description = "A list of user groups with basic information about each matching group. " +
        "The list is filtered based on the search query and user permissions.",
    title = "Groups List Response",
    example = "[{\"id\":\"550e8400-e29b-41d4-a716-446655440000\",\"type\":\"STATIC_GROUP\",\"displayName\":\"Administrators\"}]"
)
public class GroupsListResponseData extends ArrayList<GroupsListResponseData.Entry> {

  private GroupsListResponseData() {
  }

  /**
   * Creates the response from search result entries.
   * @param results the initial search result entries
   * @return the response
   */
  public static GroupsListResponseData from(List<SearchResultEntry<GUID>> results) {
    GroupsListResponseData responseData = new GroupsListResponseData();
    UserGroupManager groupManager = UserGroupManager.getInstance();
    for (SearchResultEntry<GUID> result : results) {
      // Looks up each group by id, one lookup per hit.
      responseData.add(Entry.from(groupManager.getGroup(result.getId())));
    }
    return responseData;
  }

  /**
   * Basic information about a group.
   */
  @JsonData
  @Schema(
      description = "Basic information about a user group.",
      title = "Group Entry",
      example = "{\"id\":\"550e8400-e29b-41d4-a716-446655440000\",\"type\":\"STATIC_GROUP\",\"displayName\":\"Administrators\"}"
  )
  static class Entry {

    /**
     * The group id.
     */
    @Schema(
        description = "The unique identifier (GUID) of the group",
        example = "550e8400-e29b-41d4-a716-446655440000",
        required = true
    )
    private GUID id;

    /**
     * The group type.
     */
    @Schema(
        description = "The type of group (e.g., STATIC_GROUP, DYNAMIC_GROUP, etc.)",
        example = "STATIC_GROUP",
        required = true
    )
    private String type;

    /**
     * The display name of the group.
     */
    @Schema(
        description = "The human-readable display name of the group",
        example = "Administrators",
        required = true
    )
    private String displayName;

    /**
     * Creates an entry based on a group.
     * @param groupInfo the group to use
     * @return the entry based on groupInfo
     */
    public static Entry from(UserGroupInfo groupInfo) {
      Entry entry = new Entry();
      entry.id = groupInfo.getID();
      entry.type = groupInfo.getType().getName();
      entry.displayName = groupInfo.getDisplayName();
      return entry;
    }
  }
}
