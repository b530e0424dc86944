package com.inet.usersandgroupsmanager.server.webapi.users;

import com.inet.annotations.JsonData;
import com.inet.annotations.JsonExcludeNull;
import com.inet.plugin.webapi.api.annotation.Description;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.user.UserAccount;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * User details, all fields that were requested specifically.
 */
@JsonData
@Schema(
    description = "User details response with optional additional fields that have to be requested specifically.",
    title = "User Details Response",
    example = "{\"id\":\"000aIG6b0IaRVqazNR3j6Jelg\",\"type\":\"USER\",\"displayName\":\"John Doe\",\"lastAccess\":1234567890,\"fields\":{\"email\":\"john@example.com\",\"loginId\":\"jdoe\"},\"availableFields\":[\"email\",\"loginId\",\"phone\"]}"
)
public class UserIDResponseData
{

  /**
   * The id of the user.
   */
  @Schema(
      description = "The GUID of the user",
      example = "000aIG6b0IaRVqazNR3j6Jelg",
      required = true
  )
  private String id;

  /**
   * The user type.
   */
  @Schema(
      description = "The type of user account",
      example = "USER",
      required = true
  )
  private String type;

  /**
   * The display name.
   */
  @Schema(
      description = "The display name of the user",
      example = "John Doe",
      required = true
  )
  private String displayName;

  /**
   * The last access time information.
   */
  @Schema(
      description = "Timestamp of the user's last access",
      example = "1234567890",
      required = true
  )
  private long lastAccess;

  /**
   * Additional user fields that were specifically requested.
   */
  @Schema(
      description = "Additional user fields that were specifically requested",
      example = "{\"email\":\"john@example.com\",\"loginId\":\"jdoe\"}",
      required = false
  )
  @JsonExcludeNull
  private Map<String, Object> fields;

  /**
   * Lists the available fields for the requested user.
   * Will be returned only when the query has a `fields = []` property.
   */
  @Schema(
      description = "List of field names that can be requested for this user. Only returned when the query has an empty fields list.",
      example = "[\"email\",\"loginId\",\"phone\"]",
      required = false
  )
  @JsonExcludeNull
  @Description(description = "An optional list of field names that can be requested for this type. Will be returned only, when the query has a `fields = []` property.")
  private List<String> availableFields;

  /**
   * Builds the detailed user view. A null request gives
   * only the base values. An empty fields list fills availableFields instead of returning field
   * values.
   */
  public static UserIDResponseData from( UserAccount userAccount, UserIDRequestData requestedFields )
  {
    UserIDResponseData responseData = new UserIDResponseData();
    responseData.id = userAccount.getID().toString();
    responseData.displayName = userAccount.getDisplayName();
    responseData.lastAccess = userAccount.getLastAccess();
    responseData.type = userAccount.getAccountType().name();

    Set<UserField> includedFields = userAccount.getIncludedFields();

    //only fields that belong to the included text search fields can be included
    includedFields.removeIf(
        f -> !UserField.includeInTextSearchDependingOnFieldAvailability( f.getKey() ).getAsBoolean() );

    //figure out what further fields should be returned
    if( requestedFields == null || requestedFields.getFields().isEmpty() )
    {
      if( requestedFields != null )
      {
        responseData.availableFields = includedFields.stream()
            .map( UserField::getKey )
            .collect( Collectors.toList() );
      }
    }
    else
    {
      List<String> fields = requestedFields.getFields();
      // Keeps only the requested keys that are also allowed. Names that are unknown or filtered
      // out are skipped silently, without an error.
      includedFields.removeIf( field -> !fields.contains(field.getKey()) );
      for( UserField field : includedFields )
      {
        responseData.addField( field.getKey(), userAccount.getValue( field ) );
      }
    }

    return responseData;
  }

  /**
   * Creates the map lazily, so if no requested field matches, fields stays null and is left out of
   * the JSON.
   */
  private void addField( String key, Object value )
  {
    if( fields == null )
    {
      fields = new HashMap<>();
    }
    fields.put( key, value );
  }
}
