/*
 * Holds the JSON body of a group search: one optional query string in the same syntax as the Users
 * and Groups application, for example field-specific terms joined by OR. The list endpoint
 * presumably runs this string against the group search.
 */
package com.inet.usersandgroupsmanager.server.webapi.groups;

import com.inet.annotations.JsonData;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * Group search query input object.
 */
@JsonData
@Schema(
    description = "A group search query input object. Use a search string, just as in the Users and Groups application. " +
        "The query supports field-specific searches like 'Group-Name:admin' or 'DisplayName:Administrators'.",
    title = "Groups List Request",
    example = "{\"query\": \"Group-Name:admin OR DisplayName:Administrators\"}",
    requiredProperties = {}
)
public class GroupsListRequestData
{

  /**
   * The search query string used to filter groups.
   */
  @Schema(
      description = "The search query string to filter groups. Supports the same syntax as the Users and Groups application, " +
          "including field-specific searches and logical operators.",
      example = "Group-Name:admin OR DisplayName:Administrators",
      required = false
  )
  private String query;

  /**
   * Constructor.
   */
  private GroupsListRequestData() {
  }

  /**
   * Returns the search query.
   * @return the query
   */
  public String getQuery()
  {
    // The field has no default, so this returns null when no query was set. Callers must handle
    // that case.
    return query;
  }
}
