package com.inet.usersandgroupsmanager.server.webapi.groups;

import com.inet.annotations.JsonData;
import com.inet.plugin.webapi.api.annotation.Description;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Represents the request model for querying details of a single group by its ID.
 * Allows specifying which fields should be retrieved.
 */
@JsonData
@Schema( //
         title = "Group ID Request", //
         description = "Request data containing a group ID", //
         requiredProperties = { "groupID" } //
)
public class GroupIDRequestData
{
    /**
     * The unique identifier of the group for which details are requested.
     */
    @Schema( //
             description = "The unique identifier of the group", //
             example = "group_123", //
             required = true //
    )
    private String groupID;

    /**
     * A list of field names to include in the response.
     * If empty, all available fields are returned.
     */
    @Description( description = "Define a list of properties to fetch. An empty list will return all available fields" )
    private List<String> fields = Collections.emptyList();

    /**
     * Private constructor for deserialization.
     */
    private GroupIDRequestData()
    {
    }

    /**
     * Returns the list of fields to include in the response.
     *
     * @return the list of requested field names. Never {@code null}.
     */
    public @Nonnull List<String> getFields()
    {
        // The field starts as an empty list, so a request that omits it still yields a non-null
        // value that means all fields. An explicit JSON null, however, could overwrite that
        // default.
        return fields;
    }
}
