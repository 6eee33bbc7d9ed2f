package com.ralrolix.permission;

import com.ralrolix.api.Subject;
import com.ralrolix.api.gui.Icon;
import com.ralrolix.api.permission.Context;
import com.ralrolix.configuration.PresetDescriptionConfig;
import com.ralrolix.lib.kyori.adventure.text.Component;
import com.ralrolix.storage.BaseStorage;

import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * What flag and option definitions share: a name in a group of a preset, texts translated from
 * the preset's language, an icon, the holder its values go to and the contexts they carry.
 */
public class GDPermissionDefinition {

    private final String presetName;
    private final String name;
    private final String groupName;
    private final Icon icon;
    private final Subject subject;
    private final boolean isAdmin;
    private final Set<Context> contexts;
    private boolean enabled = true;
    protected Component description;
    protected Component groupDescription;
    protected String translatedName;
    protected String translatedGroupName;

    /**
     * The default-group map (per holder, another group to show the definition in) is not kept:
     * the presets here show each definition in its own group only.
     */
    protected GDPermissionDefinition(String presetName, String displayName, Component description, String groupName, Icon icon,
            Subject subject, boolean isAdmin, Set<Context> contexts, Map<Subject, String> defaultGroupMap) {
        this.presetName = presetName;
        this.name = displayName;
        this.groupName = groupName;
        this.icon = icon;
        this.subject = subject;
        this.isAdmin = isAdmin;
        this.contexts = new HashSet<>(contexts);
        this.description = description;
        // Names and group texts come from the preset's language when it has one.
        final PresetDescriptionConfig lang = BaseStorage.PRESET_LANG.get(presetName);
        this.translatedName = lang != null ? lang.getData().getTranslatedName(displayName) : displayName;
        this.translatedGroupName = lang != null ? lang.getData().getGroupName(groupName) : groupName;
        this.groupDescription = lang != null ? lang.getData().getGroupDescription(groupName) : Component.empty();
    }

    public String getId() {
        return ("ralrolix:" + this.name).toLowerCase(Locale.ENGLISH);
    }

    public String getName() {
        return this.name;
    }

    public String getPresetName() {
        return this.presetName;
    }

    public String getGroupName() {
        return this.groupName;
    }

    public String getTranslatedName() {
        return this.translatedName;
    }

    public Component getDescription() {
        return this.description;
    }

    public Icon getIcon() {
        return this.icon;
    }

    public Subject getSubject() {
        return this.subject;
    }

    public boolean isAdmin() {
        return this.isAdmin;
    }

    public Set<Context> getContexts() {
        return Collections.unmodifiableSet(this.contexts);
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public void setIsEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
