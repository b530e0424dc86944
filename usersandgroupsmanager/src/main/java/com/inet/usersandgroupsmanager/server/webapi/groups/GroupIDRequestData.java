/*
 * Holds the JSON body of a group detail request: the group ID and an optional list of field keys.
 * GroupIDResponseData.from reads the list to return either field values or the keys that could be
 * requested.
 */
package com.inet.usersandgroupsmanager.server.webapi.groups;

import com.inet.annotations.JsonData;
import com.inet.plugin.webapi.api.annotation.Description;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

@JsonData
@Schema(description = "Request data containing a group ID", title = "Group ID Request", requiredProperties = "groupID")
public class GroupIDRequestData
{

  @Schema(description = "The unique identifier of the group", required = true, example = "group_123")
  private String groupID;

  /**
   * Starts as an empty list. GroupIDResponseData.from treats an empty list as a request for the
   * available keys rather than for values.
   */
  @Description(description="Define a list of properties to fetch. An empty list will return all available fields")
  private List<String> fields = Collections.emptyList();

  private GroupIDRequestData()
  {
  }

  public @Nonnull List<String> getFields()
  {
    return fields;
  }

}
