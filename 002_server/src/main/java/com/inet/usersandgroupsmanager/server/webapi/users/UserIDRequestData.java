package com.inet.usersandgroupsmanager.server.webapi.users;

import com.inet.annotations.JsonData;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Represents the request model for querying details of a single user by their ID.
 * Allows specifying which fields should be retrieved.
 */
@JsonData
@Schema( //
         title = "User Details Request", //
         description = "Request details of a user. With only an empty list, all available fields are returned.", //
         example = "{\"fields\": [\"displayName\", \"email\", \"loginId\"]}", //
         requiredProperties = {} //
)
public class UserIDRequestData
{
    /**
     * A list of field names to include in the response.
     * If empty, all available fields are returned.
     */
    @Schema( //
             description = "List of field names to retrieve. An empty list returns all available fields.", //
             example = "[\"displayName\", \"email\", \"loginId\"]", //
             required = false //
    )
    private List<String> fields = Collections.emptyList();

    /**
     * Private constructor for deserialization.
     */
    private UserIDRequestData()
    {
    }

    /**
     * Returns the list of fields to include in the response.
     *
     * @return the list of requested field names. Never {@code null}.
     */
    public @Nonnull List<String> getFields()
    {
        // The empty default means all fields; a missing body leaves the handler data null instead.
        return fields;
    }
}
