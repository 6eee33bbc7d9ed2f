/*
 * Keeps option definitions in a map keyed by lowercase id and fills it with a default set.
 * registerDefaults builds sixteen admin options with two reused builders and stores each one
 * through registerCustomType, which lowercases the definition's id. getById normalizes the
 * requested id the same way before looking it up: it adds the "ralrolix:" namespace when there is
 * no colon, then lowercases. getAll exposes the stored values. registerDefaults depends on the
 * registry builders and the "minecraft" preset language config being available when it is called.
 */
package com.ralrolix.registry;

import com.google.common.base.Preconditions;
import com.ralrolix.RalroLixPlugin;
import com.ralrolix.api.RalroLix;
import com.ralrolix.api.claim.ClaimContexts;
import com.ralrolix.api.gui.Icon;
import com.ralrolix.api.permission.option.OptionData;
import com.ralrolix.api.permission.option.OptionDefinition;
import com.ralrolix.api.permission.option.Options;
import com.ralrolix.api.registry.CatalogRegistryModule;
import com.ralrolix.configuration.PresetDescriptionConfig;
import com.ralrolix.lib.kyori.adventure.text.Component;
import com.ralrolix.lib.kyori.adventure.text.format.NamedTextColor;
import com.ralrolix.storage.BaseStorage;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public class OptionDefinitionRegistryModule implements CatalogRegistryModule<OptionDefinition> {

    /**
     * Created eagerly when the class loads; getInstance hands out this one object, so every caller
     * shares the same map.
     */
    private static OptionDefinitionRegistryModule instance = new OptionDefinitionRegistryModule();
    
    /**
     * Keys are always lowercase because registerCustomType lowercases them. A second definition
     * with the same lowercase id replaces the first.
     */
    private final Map<String, OptionDefinition> registryMap = new HashMap<>();

    public static OptionDefinitionRegistryModule getInstance() {
        return instance;
    }
    
    @Override
    public Optional<OptionDefinition> getById(String id) {
        // A null id yields an empty Optional rather than failing, so the null check further down
        // can never trip.
        if (id == null) {
            return Optional.empty();
        }
        // An id with no colon is put in the "ralrolix" namespace, so "player-walk-speed"
        // becomes "ralrolix:player-walk-speed".
        if (!id.contains(":")) {
            id = "ralrolix:" + id;
        }
        // Lowercasing here matches the lowercase keys, so "RalroLix:Player-Walk-Speed" finds the
        // entry stored as "ralrolix:player-walk-speed". An id that is unknown after normalization
        // gives Optional.empty().
        return Optional.ofNullable(this.registryMap.get(Preconditions.checkNotNull(id.toLowerCase())));
    }
    
    @Override
    public Collection<OptionDefinition> getAll() {
        // The returned collection is the HashMap's live values view in no particular order, so it
        // reflects later registrations.
        return this.registryMap.values();
    }

    @Override
    public void registerDefaults() {
        // Chooses the older item ids for versions up to 12. For example, 12 gives
        // "minecraft:fireworks" and "minecraft:speckled_melon", while 13 gives
        // "minecraft:firework_rocket" and "minecraft:glistering_melon_slice".
        final boolean isLegacy = RalroLixPlugin.getMajorMinecraftVersion() <= 12;
        // Both builders are created once and shared by all sixteen entries. Each entry calls
        // reset() on them and then build() before the next entry starts, so the entries must be
        // built one after another in this order.
        final OptionDefinition.Builder definitionBuilder = RalroLix.getRegistry().createBuilder(OptionDefinition.Builder.class);
        final OptionData.Builder optionDataBuilder = RalroLix.getRegistry().createBuilder(OptionData.Builder.class);
        // The preset config for "minecraft" supplies every icon title through
        // getTranslatedFlagNameTitle. Each title is keyed by the option's own name and colored
        // gold.
        final PresetDescriptionConfig presetDescriptionConfig = BaseStorage.PRESET_LANG.get("minecraft");

        // Every default here is marked admin, belongs to group "admin" and preset "minecraft", and
        // uses USER_DEFAULT_CONTEXT. The entries differ only in name, default value, option and
        // icon.
        this.registerCustomType(definitionBuilder.reset().name("player-deny-flight").admin(true).context(ClaimContexts.USER_DEFAULT_CONTEXT)
                .defaultValue("false").group("admin").preset("minecraft").optionData(optionDataBuilder.reset().option(Options.PLAYER_DENY_FLIGHT).build())
                .icon(Icon.builder().id("minecraft:elytra")
                .title(presetDescriptionConfig.getData().getTranslatedFlagNameTitle("player-deny-flight", NamedTextColor.GOLD)).build()).build());
        this.registerCustomType(definitionBuilder.reset().name("player-deny-godmode").admin(true).context(ClaimContexts.USER_DEFAULT_CONTEXT)
                .defaultValue("false").group("admin").preset("minecraft").optionData(optionDataBuilder.reset().option(Options.PLAYER_DENY_GODMODE).build())
                .icon(Icon.builder().id("minecraft:totem_of_undying")
                .title(presetDescriptionConfig.getData().getTranslatedFlagNameTitle("player-deny-godmode", NamedTextColor.GOLD)).build()).build());
        this.registerCustomType(definitionBuilder.reset().name("player-deny-hunger").admin(true).context(ClaimContexts.USER_DEFAULT_CONTEXT)
                .defaultValue("false").group("admin").preset("minecraft").optionData(optionDataBuilder.reset().option(Options.PLAYER_DENY_HUNGER).build())
                .icon(Icon.builder().id("minecraft:cooked_beef")
                .title(presetDescriptionConfig.getData().getTranslatedFlagNameTitle("player-deny-hunger", NamedTextColor.GOLD)).build()).build());
        // Numeric options such as fly speed start at "0". Boolean ones start at "false", and some
        // others start at "undefined".
        this.registerCustomType(definitionBuilder.reset().name("player-fly-speed").admin(true).context(ClaimContexts.USER_DEFAULT_CONTEXT)
                .defaultValue("0").group("admin").preset("minecraft").optionData(optionDataBuilder.reset().option(Options.PLAYER_FLY_SPEED).build())
                .icon(Icon.builder().id(isLegacy ? "minecraft:fireworks" : "minecraft:firework_rocket")
                .title(presetDescriptionConfig.getData().getTranslatedFlagNameTitle("player-fly-speed", NamedTextColor.GOLD)).build()).build());
        // The default "undefined" is also used for keep-inventory, keep-level and weather, as
        // opposed to a concrete value.
        this.registerCustomType(definitionBuilder.reset().name("player-gamemode").admin(true).context(ClaimContexts.USER_DEFAULT_CONTEXT)
                .defaultValue("undefined").group("admin").preset("minecraft").optionData(optionDataBuilder.reset().option(Options.PLAYER_GAMEMODE).build())
                .icon(Icon.builder().id("minecraft:emerald_block")
                .title(presetDescriptionConfig.getData().getTranslatedFlagNameTitle("player-gamemode", NamedTextColor.GOLD)).build()).build());
        this.registerCustomType(definitionBuilder.reset().name("player-health-regen").admin(true).context(ClaimContexts.USER_DEFAULT_CONTEXT)
                .defaultValue("0").group("admin").preset("minecraft").optionData(optionDataBuilder.reset().option(Options.PLAYER_HEALTH_REGEN).build())
                .icon(Icon.builder().id(isLegacy ? "minecraft:speckled_melon" : "minecraft:glistering_melon_slice")
                .title(presetDescriptionConfig.getData().getTranslatedFlagNameTitle("player-health-regen", NamedTextColor.GOLD)).build()).build());
        this.registerCustomType(definitionBuilder.reset().name("player-item-drop-lock").admin(true).context(ClaimContexts.USER_DEFAULT_CONTEXT)
                .defaultValue("false").group("admin").preset("minecraft").optionData(optionDataBuilder.reset().option(Options.PLAYER_ITEM_DROP_LOCK).build())
                .icon(Icon.builder().id("minecraft:piston")
                .title(presetDescriptionConfig.getData().getTranslatedFlagNameTitle("player-item-drop-lock", NamedTextColor.GOLD)).build()).build());
        this.registerCustomType(definitionBuilder.reset().name("player-keep-inventory").admin(true).context(ClaimContexts.USER_DEFAULT_CONTEXT)
                .defaultValue("undefined").group("admin").preset("minecraft").optionData(optionDataBuilder.reset().option(Options.PLAYER_KEEP_INVENTORY).build())
                .icon(Icon.builder().id("minecraft:ender_chest")
                .title(presetDescriptionConfig.getData().getTranslatedFlagNameTitle("player-keep-inventory", NamedTextColor.GOLD)).build()).build());
        this.registerCustomType(definitionBuilder.reset().name("player-keep-level").admin(true).context(ClaimContexts.USER_DEFAULT_CONTEXT)
                .defaultValue("undefined").group("admin").preset("minecraft").optionData(optionDataBuilder.reset().option(Options.PLAYER_KEEP_LEVEL).build())
                .icon(Icon.builder().id("minecraft:experience_bottle")
                .title(presetDescriptionConfig.getData().getTranslatedFlagNameTitle("player-keep-level", NamedTextColor.GOLD)).build()).build());
        // The teleport cost and teleport delay entries both default to "0" and use separate
        // Options constants, PLAYER_TELEPORT_COST and PLAYER_TELEPORT_DELAY.
        this.registerCustomType(definitionBuilder.reset().name("player-teleport-cost").admin(true).context(ClaimContexts.USER_DEFAULT_CONTEXT)
                .defaultValue("0").group("admin").preset("minecraft").optionData(optionDataBuilder.reset().option(Options.PLAYER_TELEPORT_COST).build())
                .icon(Icon.builder().id("minecraft:ender_eye")
                .title(presetDescriptionConfig.getData().getTranslatedFlagNameTitle("player-teleport-cost", NamedTextColor.GOLD)).build()).build());
        this.registerCustomType(definitionBuilder.reset().name("player-teleport-delay").admin(true).context(ClaimContexts.USER_DEFAULT_CONTEXT)
                .defaultValue("0").group("admin").preset("minecraft").optionData(optionDataBuilder.reset().option(Options.PLAYER_TELEPORT_DELAY).build())
                .icon(Icon.builder().id("minecraft:clock")
                .title(presetDescriptionConfig.getData().getTranslatedFlagNameTitle("player-teleport-delay", NamedTextColor.GOLD)).build()).build());
        this.registerCustomType(definitionBuilder.reset().name("player-walk-speed").admin(true).context(ClaimContexts.USER_DEFAULT_CONTEXT)
                .defaultValue("0").group("admin").preset("minecraft").optionData(optionDataBuilder.reset().option(Options.PLAYER_WALK_SPEED).build())
                .icon(Icon.builder().id("minecraft:leather_boots")
                .title(presetDescriptionConfig.getData().getTranslatedFlagNameTitle("player-walk-speed", NamedTextColor.GOLD)).build()).build());
        // Uses its own version check instead of isLegacy. For example, version 16 gets
        // "minecraft:potion" and version 17 gets "minecraft:lightning_rod".
        this.registerCustomType(definitionBuilder.reset().name("player-weather").admin(true).context(ClaimContexts.USER_DEFAULT_CONTEXT)
                .defaultValue("undefined").group("admin").preset("minecraft").optionData(optionDataBuilder.reset().option(Options.PLAYER_WEATHER).build())
                .icon(Icon.builder().id(RalroLixPlugin.getMajorMinecraftVersion() < 17 ? "minecraft:potion" : "minecraft:lightning_rod")
                .title(presetDescriptionConfig.getData().getTranslatedFlagNameTitle("player-weather", NamedTextColor.GOLD)).build()).build());
        // The two pvp-combat entries default to "false" and differ only in option and icon.
        this.registerCustomType(definitionBuilder.reset().name("pvp-combat-command").admin(true).context(ClaimContexts.USER_DEFAULT_CONTEXT)
                .defaultValue("false").group("admin").preset("minecraft").optionData(optionDataBuilder.reset().option(Options.PVP_COMBAT_COMMAND).build())
                .icon(Icon.builder().id("minecraft:command_block")
                .title(presetDescriptionConfig.getData().getTranslatedFlagNameTitle("pvp-combat-command", NamedTextColor.GOLD)).build()).build());
        this.registerCustomType(definitionBuilder.reset().name("pvp-combat-teleport").admin(true).context(ClaimContexts.USER_DEFAULT_CONTEXT)
                .defaultValue("false").group("admin").preset("minecraft").optionData(optionDataBuilder.reset().option(Options.PVP_COMBAT_TELEPORT).build())
                .icon(Icon.builder().id("minecraft:ender_pearl")
                .title(presetDescriptionConfig.getData().getTranslatedFlagNameTitle("pvp-combat-teleport", NamedTextColor.GOLD)).build()).build());
        // Only this entry sets an explicit description text. It is also the only one whose name
        // does not match its option constant, since "villager-raid" maps to Options.RAID.
        this.registerCustomType(definitionBuilder.reset().name("villager-raid").admin(true).description(Component.text("Controls whether raids can occur in villages."))
                .context(ClaimContexts.USER_DEFAULT_CONTEXT)
                .defaultValue("false").group("admin").preset("minecraft").optionData(optionDataBuilder.reset().option(Options.RAID).build())
                .icon(Icon.builder().id("minecraft:crossbow")
                .title(presetDescriptionConfig.getData().getTranslatedFlagNameTitle("villager-raid", NamedTextColor.GOLD)).build()).build());
    }

    @Override
    public void registerCustomType(OptionDefinition type) {
        // The key comes from the definition's own getId(), lowercased, which is the form getById
        // looks up. A definition registered later under the same id overwrites the earlier one.
        this.registryMap.put(type.getId().toLowerCase(), type);
    }

}
