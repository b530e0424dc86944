// Stand-in of the host program's ConfigStructureProvider (the host is not available; see README.md): adds a plug-
// in's groups, categories, property groups and settings to the configuration, and checks entered values.
package com.inet.config.structure.provider;

import java.net.URL;
import java.util.ArrayList;
import java.util.Set;

import javax.annotation.Nullable;

import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigGroup;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.model.ConfigValidationMsg;

public interface ConfigStructureProvider {

    /**
     * @param groups receives the provider's top-level groups
     * @param advanced whether the advanced settings are shown
     * @param settings the circumstances
     */
    void addGroupsTo( Set<ConfigGroup> groups, boolean advanced, ConfigStructureSettings settings );

    /**
     * @param categories receives the provider's categories of the group
     * @param groupKey the key of the group
     * @param advanced whether the advanced settings are shown
     * @param settings the circumstances
     */
    void addCategoriesTo( Set<ConfigCategory> categories, String groupKey, boolean advanced, ConfigStructureSettings settings );

    /**
     * @param categoryKey the key of a category
     * @return the icon of the category if the provider owns it, else null
     */
    @Nullable
    URL getCategoryIcon( String categoryKey );

    /**
     * @param propertyGroups receives the provider's property groups of the category
     * @param categoryKey the key of the category
     * @param advanced whether the advanced settings are shown
     * @param settings the circumstances
     */
    void addPropertyGroupsTo( Set<ConfigPropertyGroup> propertyGroups, String categoryKey, boolean advanced, ConfigStructureSettings settings );

    /**
     * @param properties receives the provider's settings of the property group
     * @param propertyGroupKey the key of the property group
     * @param advanced whether the advanced settings are shown
     * @param settings the circumstances
     */
    void addPropertiesTo( Set<ConfigProperty> properties, String propertyGroupKey, boolean advanced, ConfigStructureSettings settings );

    /**
     * Checks the entered values.
     * @param categoryKey the category being saved, null for all
     * @param messages receives the findings
     * @param conditions receives the actions to take
     * @param settings the circumstances, with the entered values
     */
    void validate( @Nullable String categoryKey, ArrayList<ConfigValidationMsg> messages, ArrayList<ConfigConditionAction> conditions, ConfigStructureSettings settings );
}
