/*
 * Supplies Task Planner with option lists for user select fields: a field id is resolved to a
 * single-select user field definition, whose options become data entries, while no filterable
 * fields are offered.
 */
package com.inet.usersandgroupsmanager.server.taskplanner;

import com.inet.taskplanner.server.api.DataEntry;
import com.inet.taskplanner.server.api.field.Field;
import com.inet.taskplanner.server.api.field.TaskFieldListGenerator;
import com.inet.usersandgroups.api.ui.fields.user.SelectUserFieldDefinition;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * List generator that exposes select-like user fields as Task Planner filter options.
 */
public final class UserFieldListGenerator implements TaskFieldListGenerator {

  @Override
  public List<DataEntry> getEntriesFor(String fieldID) {
    return getEntriesFor(fieldID, "", null);
  }

  @Override
  public List<DataEntry> getEntriesFor(String fieldID, String filter, String filterId) {
    SelectUserFieldDefinition<?> definition = UserFieldUtils.findSelectFieldDefinition(fieldID);
    // Returns null, not an empty list, when no single-select field key equals the id or ends it
    // after a dot.
    if (definition == null) {
      return null;
    }
    return UserFieldUtils.getDataEntries(definition, filter, filterId);
  }

  @Override
  public @Nonnull List<Field> generateFilterableFieldList() {
    return Collections.emptyList();
  }
}
