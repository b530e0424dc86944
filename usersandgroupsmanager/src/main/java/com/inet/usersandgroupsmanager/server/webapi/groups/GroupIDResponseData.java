/*
 * Builds the JSON reply for one group. from copies the group's ID, display name and type name,
 * then, depending on the request, fills either a map of chosen field values or a list of keys the
 * caller may request. The keys come from the group's included fields, and that set is emptied when
 * the caller lacks the users-and-groups manager admin permission. Fields and availableFields stay
 * null unless set, and JsonExcludeNull leaves them out of the output.
 */
package com.inet.usersandgroupsmanager.server.webapi.groups;

import com.inet.annotations.JsonData;
import com.inet.annotations.JsonExcludeNull;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.webapi.api.annotation.Description;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.UserGroupField;
import com.inet.usersandgroups.api.groups.UserGroupInfo;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

@JsonData
@Schema(
    description = "The user group response for a detailed request. Additional fields can be provided.",
    title = "Group Details Response",
    example = "{\"id\":\"000aIG6b0IaRVqazNR3j6Jelg\",\"displayName\":\"Administrators\",\"type\":\"STATIC_GROUP\",\"fields\":{\"description\":\"System administrators group\",\"memberCount\":5},\"availableFields\":[\"description\",\"memberCount\",\"createdDate\"]}"
)
public class GroupIDResponseData
{

  @Schema(description = "The GUID of the group", example = "000aIG6b0IaRVqazNR3j6Jelg", required = true)
  private String id;

  @Schema(description = "The display name of the group", example = "Administrators", required = true)
  private String displayName;

  @Schema(description = "The type of group", example = "STATIC_GROUP", required = true)
  private String type;

  @Schema(description = "Additional group fields that were specifically requested", 
      example = "{\"description\":\"System administrators group\",\"memberCount\":5}", required = false)
  @JsonExcludeNull
  private Map<String, Object> fields;

  @Schema(description = "List of field names that can be requested for this group. Only returned when the query has an empty fields list.", 
      example = "[\"description\",\"memberCount\",\"createdDate\"]", required = false)
  @JsonExcludeNull
  @Description(description = "An optional list of field names that can be requested for this type. Will be returned only, when the query has a `fields = []` property.")
  private List<String> availableFields;

  /**
   * Builds the detailed group view. A null request adds
   * neither fields nor availableFields, while an empty fields list lists every key the caller may
   * request.
   */
  public static GroupIDResponseData from( UserGroupInfo userGroupInfo, GroupIDRequestData requestedFields )
  {
    GroupIDResponseData responseData = new GroupIDResponseData();
    responseData.id = userGroupInfo.getID().toString();
    responseData.displayName = userGroupInfo.getDisplayName();
    responseData.type = userGroupInfo.getType().getName();


    // The clear and removeIf calls below change this set in place, so from needs it to be
    // modifiable.
    Set<UserGroupField> includedFields = userGroupInfo.getIncludedFields();
    // Without the admin permission the set is emptied. Such a caller then gets an empty
    // availableFields list, or no fields map at all, even when specific keys were requested.
    if( !SystemPermissionChecker.checkAccess( UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER_ADMIN ) )
    {
      includedFields.clear();
    }

    //figure out what fields should be returned
    if( requestedFields == null || requestedFields.getFields().isEmpty() )
    {
      // Only an explicit empty list reports the keys. A null request returns just id, displayName
      // and type.
      if( requestedFields != null )
      {
        responseData.availableFields = includedFields.stream()
            .map( UserGroupField::getKey )
            .collect( Collectors.toList() );
      }
    }
    else
    {
      List<String> fields = requestedFields.getFields();
      // Requested keys the group does not include are dropped without error. For example,
      // requesting ["description","foo"] with included fields {description, memberCount} yields
      // fields {description: value}.
      includedFields.removeIf( field -> !fields.contains(field.getKey()) );
      for( UserGroupField field : includedFields )
      {
        responseData.addField( field.getKey(), userGroupInfo.getValue( field ) );
      }
    }

    return responseData;
  }

  /**
   * Creates the map on first use, so a request that matches no field leaves fields null and it is
   * omitted from the JSON.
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
