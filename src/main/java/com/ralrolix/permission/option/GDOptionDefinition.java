/*
 * Holds an option's definition, made of the option data, a default value as a string, and the
 * presentation and grouping fields handled by the parent permission definition. The nested builder
 * gathers these settings and checks the required ones in build(). It then constructs the
 * definition and applies the enabled flag and group description afterwards. Public setters allow
 * the description, group description and translated names to be replaced after construction.
 */
package com.ralrolix.permission.option;

import com.google.common.base.Preconditions;
import com.ralrolix.RalroLixPlugin;
import com.ralrolix.api.Subject;
import com.ralrolix.api.gui.Icon;
import com.ralrolix.api.permission.Context;
import com.ralrolix.api.permission.option.OptionData;
import com.ralrolix.api.permission.option.OptionDefinition;
import com.ralrolix.lib.kyori.adventure.text.Component;
import com.ralrolix.permission.GDPermissionDefinition;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class GDOptionDefinition extends GDPermissionDefinition implements OptionDefinition {

    private OptionData data;
    private String defaultValue;

    /**
     * The option data and default value are stored here. Everything else goes to the parent,
     * together with a default-group map that build() always creates empty.
     */
    public GDOptionDefinition(OptionData optionData, String value, String presetName, String displayName, Component description, String groupName, Icon icon,
            Subject subject, boolean isAdmin, Set<Context> contexts, Map<Subject, String> defaultGroupMap) {
        super(presetName, displayName, description, groupName, icon, subject, isAdmin, contexts, defaultGroupMap);
        this.data = optionData;
        this.defaultValue = value;
    }

    @Override
    public OptionData getOptionData() {
        return this.data;
    }

    @Override
    public String getDefaultValue() {
        return this.defaultValue;
    }

    @Override
    public boolean hasOwnerMode() {
        return false;
    }

    /**
     * Each of these setters writes a field declared in the parent class.
     */
    public void setDescription(Component description) {
        this.description = description;
    }

    public void setGroupDescription(Component description) {
        this.groupDescription = description;
    }

    public void setTranslatedName(String name) {
        this.translatedName = name;
    }

    public void setTranslatedGroupName(String name) {
        this.translatedGroupName = name;
    }

    static public class OptionDefinitionBuilder implements Builder {

        private boolean enabled = true;
        private boolean ownerMode;
        private boolean isAdmin = false;
        private Set<Context> contexts = new HashSet<>();
        private OptionData data;
        /**
         * The subject defaults to the plugin's shared definition holder, and reset() restores it.
         */
        private Subject subject = RalroLixPlugin.GD_DEFINITION_HOLDER;
        private String value;
        /**
         * The display, group and preset names start as null, so build() fails on them unless they
         * are set. reset() sets them to empty strings instead, which lets a build after reset()
         * pass those checks.
         */
        private String displayName;
        private String groupName;
        private String presetName;
        private Component description = Component.empty();
        private Component groupDescription = Component.empty();
        private Icon icon;

        @Override
        public Builder enabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        @Override
        public Builder admin(boolean value) {
            this.isAdmin = value;
            return this;
        }

        @Override
        public Builder group(String group) {
            this.groupName = group;
            return this;
        }

        @Override
        public Builder preset(String preset) {
            this.presetName = preset;
            return this;
        }

        @Override
        public Builder optionData(OptionData data) {
            this.data = data;
            return this;
        }

        @Override
        public Builder defaultValue(String value) {
            this.value = value;
            return this;
        }

        @Override
        public Builder context(Context context) {
            // This adds to whatever set is current, which may be one the caller supplied through
            // contexts().
            this.contexts.add(context);
            return this;
        }

        @Override
        public Builder contexts(Set<Context> contexts) {
            // The caller's set is kept by reference rather than copied.
            this.contexts = contexts;
            return this;
        }

        @Override
        public Builder name(String name) {
            this.displayName = name;
            return this;
        }

        @Override
        public Builder description(Component description) {
            this.description = description;
            return this;
        }

        @Override
        public Builder groupDescription(Component description) {
            this.groupDescription = description;
            return this;
        }

        @Override
        public Builder subject(Subject subject) {
            this.subject = subject;
            return this;
        }

        @Override
        public Builder icon(Icon icon) {
            this.icon = icon;
            return this;
        }

        @Override
        public Builder reset() {
            // This restores the construction defaults, except that the name fields become empty
            // strings rather than null.
            this.enabled = true;
            this.isAdmin = false;
            this.contexts = new HashSet<>();
            this.data = null;
            this.value = null;
            this.displayName = "";
            this.groupName = "";
            this.presetName = "";
            this.description = Component.empty();
            this.groupDescription = Component.empty();
            this.subject = RalroLixPlugin.GD_DEFINITION_HOLDER;
            this.icon = null;
            return this;
        }

        @Override
        public OptionDefinition build() {
            // Option data and the three names are required. The default value, icon and group
            // description are not checked, and the first two may reach the definition as null.
            Preconditions.checkNotNull(this.data);
            Preconditions.checkNotNull(this.displayName);
            Preconditions.checkNotNull(this.groupName);
            Preconditions.checkNotNull(this.presetName);
            Preconditions.checkNotNull(this.description);
            // Each build gets its own new, empty map, so definitions never share one.
            final Map<Subject, String> defaultGroupMap = new HashMap<>();
            GDOptionDefinition definition = new GDOptionDefinition(this.data, this.value, this.presetName, this.displayName, this.description, this.groupName, this.icon, 
                    this.subject, this.isAdmin, this.contexts, defaultGroupMap);
            // The enabled flag and the group description are not constructor arguments, so they
            // are applied to the finished definition.
            definition.setIsEnabled(this.enabled);
            definition.setGroupDescription(this.groupDescription);
            return definition;
        }

        @Override
        public Builder ownerMode(boolean value) {
            this.ownerMode = value;
            return this;
        }
    }
}
