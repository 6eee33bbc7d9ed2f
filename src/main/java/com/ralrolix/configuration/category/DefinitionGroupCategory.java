package com.ralrolix.configuration.category;

import com.ralrolix.api.gui.Icon;
import com.ralrolix.permission.GDPermissionDefinition;
import com.ralrolix.permission.flag.GDFlagDefinition;
import com.ralrolix.permission.option.GDOptionDefinition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A group of a preset: its flag and option definitions by name.
 */
public class DefinitionGroupCategory {

    private final Icon icon;
    private final Map<String, GDFlagDefinition> flagDefinitions = new HashMap<>();
    private final Map<String, GDOptionDefinition> optionDefinitions = new HashMap<>();

    public DefinitionGroupCategory(Icon icon) {
        this.icon = icon;
    }

    /**
     * A group is shown while one of its definitions is enabled.
     */
    public boolean isEnabled() {
        for (GDPermissionDefinition definition : this.getDefinitions()) {
            if (definition.isEnabled()) {
                return true;
            }
        }
        return false;
    }

    /**
     * A group whose definitions are all admin ones needs the admin definition nodes.
     */
    public boolean isAdminGroup() {
        final List<GDPermissionDefinition> definitions = this.getDefinitions();
        for (GDPermissionDefinition definition : definitions) {
            if (!definition.isAdmin()) {
                return false;
            }
        }
        return !definitions.isEmpty();
    }

    private List<GDPermissionDefinition> getDefinitions() {
        final List<GDPermissionDefinition> definitions = new ArrayList<>(this.flagDefinitions.values());
        definitions.addAll(this.optionDefinitions.values());
        return definitions;
    }

    /**
     * Null when the group has no icon of its own.
     */
    public Icon getIcon() {
        return this.icon;
    }

    public Map<String, GDFlagDefinition> getFlagDefinitions() {
        return this.flagDefinitions;
    }

    public Map<String, GDOptionDefinition> getOptionDefinitions() {
        return this.optionDefinitions;
    }
}
