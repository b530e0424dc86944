package com.inet.usersandgroupsmanager.server.webapi.users;

import com.inet.annotations.JsonData;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Request details of a user. With only an empty list, all available fields are returned.
 */
@JsonData
@Schema(
    description = "Request details of a user. With only an empty list, all available fields are returned.",
    title = "User Details Request",
    example = "{\"fields\": [\"displayName\", \"email\", \"loginId\"]}",
    requiredProperties = {}
)
public class UserIDRequestData
{

  /**
   * The list of field names to request for the user. An empty list will return all available fields.
   */
  @Schema(
      description = "List of field names to retrieve. An empty list returns all available fields.",
      example = "[\"displayName\", \"email\", \"loginId\"]",
      required = false
  )
  private List<String> fields = Collections.emptyList();

  private UserIDRequestData()
  {
  }

  /**
   * Retrieve the requested fields for the user. An empty list will return all available fields.
   * Compare with {@link UsersListRequestData#getQuery()} which is a search string instead of a list.
   * @return the requested fields
   */
  public @Nonnull List<String> getFields()
  {
    return fields;
  }

}
