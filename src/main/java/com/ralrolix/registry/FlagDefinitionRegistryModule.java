/*
 * Holds the flag definitions in a map keyed by each definition's lower-cased id. registerDefaults
 * builds the "minecraft" preset's six definitions through register, which wraps one flag per
 * definition with its icon and description. getById lower-cases the id and adds the "ralrolix:"
 * namespace when the id names none.
 */
package com.ralrolix.registry;

import com.google.common.base.Preconditions;
import com.ralrolix.RalroLixPlugin;
import com.ralrolix.api.claim.TrustType;
import com.ralrolix.api.claim.TrustTypes;
import com.ralrolix.api.gui.Icon;
import com.ralrolix.api.permission.flag.Flag;
import com.ralrolix.api.permission.flag.FlagData;
import com.ralrolix.api.permission.flag.Flags;
import com.ralrolix.api.registry.CatalogRegistryModule;
import com.ralrolix.configuration.PresetDescriptionConfig;
import com.ralrolix.lib.kyori.adventure.text.Component;
import com.ralrolix.lib.kyori.adventure.text.format.NamedTextColor;
import com.ralrolix.permission.flag.GDFlagDefinition;
import com.ralrolix.storage.BaseStorage;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/**
 * Keeps the flag definitions, keyed by lower-cased id, like the option definition registry.
 */
public class FlagDefinitionRegistryModule implements CatalogRegistryModule<GDFlagDefinition> {

    private static FlagDefinitionRegistryModule instance = new FlagDefinitionRegistryModule();

    private final Map<String, GDFlagDefinition> registryMap = new HashMap<>();

    public static FlagDefinitionRegistryModule getInstance() {
        return instance;
    }

    @Override
    public Optional<GDFlagDefinition> getById(String id) {
        if (id == null) {
            return Optional.empty();
        }
        // An id with any colon is taken as already namespaced: "block-break" becomes
        // "ralrolix:block-break", while "minecraft:block-break" is looked up as given, after
        // lower-casing.
        if (!id.contains(":")) {
            id = "ralrolix:" + id;
        }
        return Optional.ofNullable(this.registryMap.get(Preconditions.checkNotNull(id.toLowerCase())));
    }

    @Override
    public Collection<GDFlagDefinition> getAll() {
        // The live values view of the map, not a copy.
        return this.registryMap.values();
    }

    /**
     * The "minecraft" preset's flag definitions: entering and leaving claims for everyone, and
     * running commands and teleporting for admins, which the owner tab does not offer; breaking
     * blocks is the one the owner tab shows. Titles come from the preset's language.
     */
    @Override
    public void registerDefaults() {
        // The "minecraft" language entry must already be in PRESET_LANG; if it is missing, lang is
        // null and register throws a NullPointerException on its first call.
        final PresetDescriptionConfig presetDescriptionConfig = BaseStorage.PRESET_LANG.get("minecraft");
        // The arguments after the name are group, admin, ownerMode, flag, required trust, icon id
        // and description; all three admin definitions use the "admin" group and ACCESSOR trust.
        this.register(presetDescriptionConfig, "block-break", "user", false, true, Flags.BLOCK_BREAK, TrustTypes.BUILDER, "minecraft:diamond_pickaxe",
                "Controls whether blocks can be broken.");
        this.register(presetDescriptionConfig, "enter-claim", "user", false, false, Flags.ENTER_CLAIM, TrustTypes.ACCESSOR, "minecraft:oak_door",
                "Controls whether players can enter the claim.");
        this.register(presetDescriptionConfig, "exit-claim", "user", false, false, Flags.EXIT_CLAIM, TrustTypes.ACCESSOR, "minecraft:iron_door",
                "Controls whether players can leave the claim.");
        this.register(presetDescriptionConfig, "command-execute", "admin", true, false, Flags.COMMAND_EXECUTE, TrustTypes.ACCESSOR, "minecraft:command_block",
                "Controls whether commands can be run in the claim.");
        this.register(presetDescriptionConfig, "teleport-from", "admin", true, false, Flags.ENTITY_TELEPORT_FROM, TrustTypes.ACCESSOR, "minecraft:ender_pearl",
                "Controls whether players can teleport out of the claim.");
        this.register(presetDescriptionConfig, "teleport-to", "admin", true, false, Flags.ENTITY_TELEPORT_TO, TrustTypes.ACCESSOR, "minecraft:ender_eye",
                "Controls whether players can teleport into the claim.");
    }

    private void register(PresetDescriptionConfig lang, String name, String group, boolean admin, boolean ownerMode, Flag flag, TrustType requiredTrust,
            String iconId, String description) {
        // The icon title is the preset language's translated title for the definition name,
        // coloured gold; the description stays the fixed English text.
        final Icon icon = Icon.builder().id(iconId).title(lang.getData().getTranslatedFlagNameTitle(name, NamedTextColor.GOLD)).build();
        // Each definition wraps exactly one flag with no contexts, belongs to the definition
        // holder, has no contexts of its own and carries the preset name "minecraft".
        this.registerCustomType(new GDFlagDefinition(Collections.singletonList(new FlagData(flag, Collections.emptySet())), "minecraft", name,
                Component.text(description), group, icon, RalroLixPlugin.GD_DEFINITION_HOLDER, admin, Collections.emptySet(), requiredTrust, ownerMode));
    }

    @Override
    public void registerCustomType(GDFlagDefinition type) {
        // Keyed by the lower-cased id, so a definition whose id is already present replaces the
        // earlier one.
        this.registryMap.put(type.getId().toLowerCase(), type);
    }
}
