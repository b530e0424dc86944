/*
 * Adds the users and groups manager settings to the configuration structure. Under the category
 * key `"category.usersandgroups"`, it contributes one property group,
 * `"group.usersandgroupsmanager"`. When asked for that group's properties, it adds three boolean
 * switches, for deleting users in the manager and for letting users deactivate or delete
 * themselves. Each switch uses its config key as both its property key and its translation key,
 * and its current value comes from the settings. The hooks for groups, categories, icons and
 * validation add nothing, so the configuration framework only ever reaches these settings through
 * the two property methods.
 */
package com.inet.usersandgroupsmanager.structure;

import com.inet.config.structure.model.BooleanConfigProperty;
import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigGroup;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.config.structure.provider.AbstractStructureProvider;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.usersandgroupsmanager.UsersAndGroupsManagerServerPlugin;

import java.net.URL;
import java.util.ArrayList;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Structure provider that adds the settings of the users and groups manager to the configuration.
 */
public class UsersAndGroupsManagerStructureProvider extends AbstractStructureProvider {

  /**
   * {@inheritDoc}
   */
  @Override
  public void addGroupsTo(@Nonnull Set<ConfigGroup> groups,
                          boolean advanced,
                          @Nonnull ConfigStructureSettings settings) {
    // nothing to add
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void addCategoriesTo(@Nonnull Set<ConfigCategory> categories,
                              @Nonnull String groupkey,
                              boolean advanced,
                              @Nonnull ConfigStructureSettings settings) {
    // nothing to add
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public URL getCategoryIcon(@Nonnull String categoryKey) {
    // none
    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void addPropertyGroupsTo(@Nonnull Set<ConfigPropertyGroup> configPropertyGroups,
                                  @Nonnull String categoryKey,
                                  boolean advanced,
                                  @Nonnull ConfigStructureSettings settings) {

    // Any other category key adds nothing; 200 is the position given to this group within the
    // category.
    if ("category.usersandgroups".equals(categoryKey)) {
      configPropertyGroups.add(new ConfigPropertyGroup(200,
                                                       "group.usersandgroupsmanager",
                                                       translate(settings, "usersandgroups.group.usersandgroupsmanager")));
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void addPropertiesTo(@Nonnull Set<ConfigProperty> configProperties,
                              @Nonnull String propertyGroupKey,
                              boolean advanced,
                              @Nonnull ConfigStructureSettings settings) {

    if ("group.usersandgroupsmanager".equals(propertyGroupKey)) {

      // Positions come from the current size of the set, so if it starts empty the three switches
      // get 0, 100 and 200 in the order they are added. If other properties are already present,
      // the positions continue from their count, for example 300, 400 and 500 after three entries.
      configProperties.add(new BooleanConfigProperty(configProperties.size() * 100,
                                                     UsersAndGroupsManagerServerPlugin.CONFIGKEY_DELETE_USERS_IN_MANAGER.getKey(),
                                                     translate(settings,
                                                               UsersAndGroupsManagerServerPlugin.CONFIGKEY_DELETE_USERS_IN_MANAGER.getKey()),
                                                     null,
                                                     null,
                                                     settings.getValue(UsersAndGroupsManagerServerPlugin.CONFIGKEY_DELETE_USERS_IN_MANAGER)));
      // Being added second, this switch sits one step of 100 after the delete-users switch, and
      // its value is read from the settings at structure-building time.
      configProperties.add(new BooleanConfigProperty(configProperties.size() * 100,
                                                     UsersAndGroupsManagerServerPlugin.CONFIGKEY_USER_CAN_DEACTIVATE_THEMSELF.getKey(),
                                                     translate(settings,
                                                               UsersAndGroupsManagerServerPlugin.CONFIGKEY_USER_CAN_DEACTIVATE_THEMSELF.getKey()),
                                                     null,
                                                     null,
                                                     settings.getValue(UsersAndGroupsManagerServerPlugin.CONFIGKEY_USER_CAN_DEACTIVATE_THEMSELF)));
      // Added last, so it is positioned after the self-deactivation switch. Reordering these three
      // calls reorders the switches in the configuration.
      configProperties.add(new BooleanConfigProperty(configProperties.size() * 100,
                                                     UsersAndGroupsManagerServerPlugin.CONFIGKEY_USER_CAN_DELETE_THEMSELF.getKey(),
                                                     translate(settings,
                                                               UsersAndGroupsManagerServerPlugin.CONFIGKEY_USER_CAN_DELETE_THEMSELF.getKey()),
                                                     null,
                                                     null,
                                                     settings.getValue(UsersAndGroupsManagerServerPlugin.CONFIGKEY_USER_CAN_DELETE_THEMSELF)));
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void validate(@Nullable String categoryKey,
                       @Nonnull ArrayList<ConfigValidationMsg> messages,
                       @Nonnull ArrayList<ConfigConditionAction> conditions,
                       @Nonnull ConfigStructureSettings settings) {
    // nothing to validate
  }
}
