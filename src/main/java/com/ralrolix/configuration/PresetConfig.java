package com.ralrolix.configuration;

import com.ralrolix.api.gui.Icon;
import com.ralrolix.api.permission.option.OptionDefinition;
import com.ralrolix.configuration.category.DefinitionGroupCategory;
import com.ralrolix.permission.GDPermissionDefinition;
import com.ralrolix.permission.flag.GDFlagDefinition;
import com.ralrolix.permission.option.GDOptionDefinition;
import com.ralrolix.registry.FlagDefinitionRegistryModule;
import com.ralrolix.registry.OptionDefinitionRegistryModule;

import java.util.Map;
import java.util.TreeMap;

/**
 * A preset: the flag and option definitions registered for it, in groups by the definitions'
 * group names. The menus offer its groups.
 */
public class PresetConfig {

    private final String name;
    private final PresetData data;

    /**
     * Gathers the registered definitions of the preset. Each group takes the icon of the same
     * name from the given map, if any.
     */
    public PresetConfig(String name, Icon icon, Map<String, Icon> groupIcons) {
        this.name = name;
        this.data = new PresetData(icon);
        for (GDFlagDefinition definition : FlagDefinitionRegistryModule.getInstance().getAll()) {
            if (definition.getPresetName().equalsIgnoreCase(name)) {
                this.data.getGroup(definition, groupIcons).getFlagDefinitions().put(definition.getName(), definition);
            }
        }
        for (OptionDefinition definition : OptionDefinitionRegistryModule.getInstance().getAll()) {
            if (definition instanceof GDOptionDefinition && ((GDOptionDefinition) definition).getPresetName().equalsIgnoreCase(name)) {
                this.data.getGroup((GDOptionDefinition) definition, groupIcons).getOptionDefinitions().put(((GDOptionDefinition) definition).getName(),
                        (GDOptionDefinition) definition);
            }
        }
    }

    public String getName() {
        return this.name;
    }

    public PresetData getData() {
        return this.data;
    }

    public static class PresetData {

        private final Icon icon;
        private final Map<String, DefinitionGroupCategory> groups = new TreeMap<>();

        PresetData(Icon icon) {
            this.icon = icon;
        }

        private DefinitionGroupCategory getGroup(GDPermissionDefinition definition, Map<String, Icon> groupIcons) {
            return this.groups.computeIfAbsent(definition.getGroupName(), group -> new DefinitionGroupCategory(groupIcons.get(group)));
        }

        /**
         * A preset is offered while one of its groups is.
         */
        public boolean isEnabled() {
            for (DefinitionGroupCategory group : this.groups.values()) {
                if (group.isEnabled()) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Null when the preset has no icon of its own.
         */
        public Icon getIcon() {
            return this.icon;
        }

        public Map<String, DefinitionGroupCategory> getGroups() {
            return this.groups;
        }
    }
}
