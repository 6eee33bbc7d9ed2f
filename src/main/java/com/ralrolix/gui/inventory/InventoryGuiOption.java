/*
 * Builds the chest-style menus through which a player browses and edits claim option definitions:
 * a preset list, then the groups of a preset, then a public/owner choice, then a paginated list of
 * option definitions. Each load method creates a fresh Gui, stores it in a public field, hooks its
 * open, close and default click handlers to the player's InventoryGui, and opens it from a server
 * scheduler task. Clicking a definition derives a new value from the current one, cycling named
 * values or stepping numbers. The value is written through PermissionUtil to a holder picked from
 * isOwnerMode and the claim. On success the definition menu is rebuilt, returning to the last
 * viewed page.
 */
package com.ralrolix.gui.inventory;

import com.google.common.collect.ImmutableMap;
import com.ralrolix.GDBootstrap;
import com.ralrolix.GDPlayerData;
import com.ralrolix.RalroLixPlugin;
import com.ralrolix.api.Tristate;
import com.ralrolix.api.claim.Claim;
import com.ralrolix.api.gui.Icon;
import com.ralrolix.api.permission.Context;
import com.ralrolix.api.permission.PermissionResult;
import com.ralrolix.api.permission.option.Option;
import com.ralrolix.api.permission.option.Options;
import com.ralrolix.api.permission.option.type.CreateModeType;
import com.ralrolix.api.permission.option.type.CreateModeTypes;
import com.ralrolix.api.permission.option.type.GameModeType;
import com.ralrolix.api.permission.option.type.GameModeTypes;
import com.ralrolix.api.permission.option.type.WeatherType;
import com.ralrolix.api.permission.option.type.WeatherTypes;
import com.ralrolix.cache.MessageCache;
import com.ralrolix.cache.PermissionHolderCache;
import com.ralrolix.claim.GDClaim;
import com.ralrolix.configuration.MessageConfig;
import com.ralrolix.configuration.PresetConfig;
import com.ralrolix.configuration.PresetDescriptionConfig;
import com.ralrolix.configuration.category.DefinitionGroupCategory;
import com.ralrolix.configuration.serializer.LegacyHexSerializer;
import com.ralrolix.gui.ChatPaginator;
import com.ralrolix.gui.GDIcon;
import com.ralrolix.internal.util.NMSUtil;
import com.ralrolix.lib.geantyref.GenericTypeReflector;
import com.ralrolix.lib.geantyref.TypeToken;
import com.ralrolix.lib.kyori.adventure.text.Component;
import com.ralrolix.lib.kyori.adventure.text.TextComponent;
import com.ralrolix.lib.kyori.adventure.text.event.ClickEvent;
import com.ralrolix.lib.kyori.adventure.text.format.NamedTextColor;
import com.ralrolix.lib.kyori.adventure.text.format.TextColor;
import com.ralrolix.lib.kyori.adventure.text.format.TextDecoration;
import com.ralrolix.lib.triumphteam.gui.builder.item.ItemBuilder;
import com.ralrolix.lib.triumphteam.gui.guis.Gui;
import com.ralrolix.lib.triumphteam.gui.guis.GuiItem;
import com.ralrolix.lib.triumphteam.gui.guis.PaginatedGui;
import com.ralrolix.listener.CommonEntityEventHandler;
import com.ralrolix.permission.GDPermissionHolder;
import com.ralrolix.permission.GDPermissionUser;
import com.ralrolix.permission.option.GDOptionDefinition;
import com.ralrolix.permission.option.GDOptions;
import com.ralrolix.storage.BaseStorage;
import com.ralrolix.text.action.GDCallbackHolder;
import com.ralrolix.util.PermissionUtil;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import net.md_5.bungee.api.ChatColor;

import org.spongepowered.api.Sponge;
import org.spongepowered.api.entity.living.player.server.ServerPlayer;
import org.spongepowered.api.event.item.inventory.container.ClickContainerEvent;
import org.spongepowered.api.item.ItemTypes;
import org.spongepowered.api.item.inventory.ItemStack;
import org.spongepowered.api.scheduler.Task;
import org.spongepowered.api.service.permission.Subject;

/**
 * An instance keeps the most recently built menu of each level plus two pieces of state, owner
 * mode and the last page, which click handlers read when they fire rather than when they were
 * created.
 */
public class InventoryGuiOption {

    /**
     * No-op consumer, the fallback handed to InventoryOptionData when editing is not granted.
     */
    private static final Consumer<Subject> DUMMY_CONSUMER = x -> {};
    /**
     * Each menu field is overwritten whenever its load method runs; handlers that go through the
     * field address whichever menu was built last.
     */
    public Gui GUI_OPTION_PRESET;
    public PaginatedGui GUI_OPTION_DEFINITION;
    public Gui GUI_OPTION_GROUP;
    public Gui GUI_OPTION_GROUP_TYPE;
    public Gui GUI_OPTION_NUMBER;
    /**
     * Decides whose values are read and written (see getClaimOwner) and whether loadMenu resolves
     * groups for type 'owner' or 'public'; set by the public and owner buttons.
     */
    private boolean isOwnerMode = false;
    /**
     * Page to return to after a rebuild; taken from the previous definition menu and counted down
     * to 1 while the new menu is paged forward, so each saved page is restored once.
     */
    private int lastActivePage = 1;

    /**
     * Bundles the chosen preset config with the definition type and group resolved when it was
     * picked; passed unchanged down to the definition menu and the value consumers.
     */
    private class OptionPresetData {
        public PresetConfig config;
        public String optionDefinitionType;
        public String lastActiveGroup;

        public OptionPresetData(PresetConfig optionPresetConfig, String optionDefinitionType, String lastActiveGroup) {
            this.config = optionPresetConfig;
            this.optionDefinitionType = optionDefinitionType;
            this.lastActiveGroup = lastActiveGroup;
        }
    }

    /**
     * Resolves or creates the cached permission user for the player and delegates to the user
     * overload.
     */
    public void loadMenu(ServerPlayer player, GDClaim claim) {
        GDPermissionUser user = PermissionHolderCache.getInstance().getOrCreateUser(player);
        this.loadMenu(user, claim);
    }

    /**
     * Entry point of the menu chain. When only one preset is active in the claim's world it goes
     * straight to the group menu; otherwise it fills a two-row preset chooser off the main thread
     * and opens it through the scheduler.
     */
    public void loadMenu(GDPermissionUser src, GDClaim claim) {
        final ServerPlayer player = src.getOnlinePlayer();
        final GDPlayerData playerData = src.getInternalPlayerData();
        // Evaluated once per call; isOwnerMode still holds whatever the last public/owner button
        // set, so re-entering after choosing owner yields 'owner'.
        final String optionDefinitionType = this.isOwnerMode ? "owner" : "public";

        // automatically skip preset menu if there is only one
        if (RalroLixPlugin.getInstance().dataStore.getActiveFlagPresetMap(claim.getWorld()).size() == 1) {
            // The map is fetched again to take its single value; the default group may be null
            // when the user has no permitted group, and is passed along as is.
            final PresetConfig optionPreset = RalroLixPlugin.getInstance().dataStore.getActiveFlagPresetMap(claim.getWorld()).values().iterator().next();
            final String defaultGroup = this.getOptionPresetDefaultGroup(optionDefinitionType, optionPreset, claim, src);
            this.loadOptionGroupMenu(src, claim, new OptionPresetData(optionPreset, optionDefinitionType, defaultGroup));
            return;
        }

        // disableAllInteractions blocks taking or placing items, so the menu reacts through its
        // GuiItem actions and the default click action.
        GUI_OPTION_PRESET = Gui.gui().title(MessageCache.getInstance().INVENTORY_UI_SELECT_OPTION_PRESET).rows(2).disableAllInteractions().create();
        GUI_OPTION_PRESET.setDefaultClickAction(event -> InventoryGui.processDefaultClickAction(event));
        // Open and close are reported to the player's InventoryGui, the open tagged
        // 'option_preset'; the lambdas read the field when the event fires.
        GUI_OPTION_PRESET.setOpenGuiAction(event -> src.getInternalPlayerData().getInventoryGui().handleGuiOpenEvent(player, GUI_OPTION_PRESET, "option_preset"));
        GUI_OPTION_PRESET.setCloseGuiAction(event -> src.getInternalPlayerData().getInventoryGui().handleGuiCloseEvent(player, GUI_OPTION_PRESET));

        // The back button sits at row 2, column 1 and steps to the previous menu; stone is the
        // fallback material handed to getIconMaterial.
        Icon backIcon = playerData.getInventoryGui().getBackIcon();
        ItemStack material = playerData.getInventoryGui().getIconMaterial(backIcon, ItemTypes.STONE);
        GUI_OPTION_PRESET.setItem(2, 1, ItemBuilder.from(material).name(backIcon.getTitle())
                .flags(((GDIcon)backIcon).getItemFlags()).lore(backIcon.getLore())
                .glow(backIcon.isEnchanted()).asGuiItem(event -> {
                    playerData.getInventoryGui().prevMenu(player, GUI_OPTION_PRESET);
                }));

        // Preset entries are collected on the plugin executor; the open is submitted only after
        // the loop, so the items are in place before the player sees the menu.
        RalroLixPlugin.getInstance().executor.execute(() -> {
            final List<Component> textComponents = new ArrayList<>();
            for (Map.Entry<String, PresetConfig> mapEntry : RalroLixPlugin.getInstance().dataStore.getActiveFlagPresetMap(claim.getWorld()).entrySet()) {
                // Computed per preset; null means no group passes the permission check, which
                // hides the preset below.
                final String defaultGroup = this.getOptionPresetDefaultGroup(optionDefinitionType, mapEntry.getValue(), claim, src);
                // A preset is hidden when the user has no usable group, when it is disabled, or
                // when the user lacks ralrolix.user.definition.option.preset.
                if (defaultGroup == null || !mapEntry.getValue().getData().isEnabled() || !player.hasPermission("ralrolix.user.definition.option." + mapEntry.getValue().getName())) {
                    continue;
                }

                // A chat-clickable entry per preset is also collected, whose callback opens the
                // definition menu directly for the default group.
                textComponents.add(Component.text()
                    .append(Component.text(mapEntry.getKey()).color(NamedTextColor.LIGHT_PURPLE))
                    .clickEvent(ClickEvent.runCommand(
                        GDCallbackHolder.getInstance().createCallbackRunCommand(
                            this.createCustomOptionConsumer(src, claim, new OptionPresetData(mapEntry.getValue(), mapEntry.getKey(), defaultGroup), defaultGroup))))
                    .build());

                // Presets without an icon get a plain stone item named after the map key; either
                // item opens the group menu with the resolved default group.
                final Component title = Component.text(mapEntry.getKey()).color(NamedTextColor.LIGHT_PURPLE);
                Icon icon = mapEntry.getValue().getData().getIcon();
                if (icon == null) {
                    GUI_OPTION_PRESET.addItem(ItemBuilder.from(ItemTypes.STONE).name(title).asGuiItem(event -> {
                         this.loadOptionGroupMenu(src, claim, new OptionPresetData(mapEntry.getValue(), optionDefinitionType, defaultGroup));
                     }));
                } else {
                    final ItemStack stack = playerData.getInventoryGui().getIconMaterial(icon, ItemTypes.STONE);
                    GUI_OPTION_PRESET.addItem(ItemBuilder.from(stack).lore(icon.getLore()).name(title).amount(icon.getQuantity()).glow(icon.isEnchanted()).asGuiItem(event -> {
                         this.loadOptionGroupMenu(src, claim, new OptionPresetData(mapEntry.getValue(), optionDefinitionType, defaultGroup));
                     }));
                }
            }

            // Both version branches submit the same task; opening runs on the server scheduler
            // rather than on the executor thread that built the menu.
            if (RalroLixPlugin.getMajorMinecraftVersion() < 17) {
                Sponge.server().scheduler().submit(Task.builder().plugin(GDBootstrap.getInstance().pluginContainer).execute(() -> GUI_OPTION_PRESET.open(player)).build());
            } else {
                Sponge.server().scheduler().submit(Task.builder().plugin(GDBootstrap.getInstance().pluginContainer).execute(() -> GUI_OPTION_PRESET.open(player)).build());
            }
        });
    }

    /**
     * Second level: lists the preset's enabled groups the player may use, sorted by name, each
     * opening the public/owner chooser for that group.
     */
    public void loadOptionGroupMenu(GDPermissionUser src, GDClaim claim, OptionPresetData optionPresetData) {
        final ServerPlayer player = src.getOnlinePlayer();
        final GDPlayerData playerData = src.getInternalPlayerData();
        GUI_OPTION_GROUP = Gui.gui().title(MessageCache.getInstance().INVENTORY_UI_SELECT_OPTION_GROUP).rows(2).disableAllInteractions().create();
        GUI_OPTION_GROUP.setDefaultClickAction(event -> InventoryGui.processDefaultClickAction(event));
        GUI_OPTION_GROUP.setOpenGuiAction(event -> src.getInternalPlayerData().getInventoryGui().handleGuiOpenEvent(player, GUI_OPTION_GROUP, "option_group"));
        GUI_OPTION_GROUP.setCloseGuiAction(event -> src.getInternalPlayerData().getInventoryGui().handleGuiCloseEvent(player, GUI_OPTION_GROUP));

        final PresetConfig optionPresetConfig = optionPresetData.config;
        // Groups come from the preset config, while display names and descriptions come from the
        // per-preset language entry looked up by preset name.
        final Map<String, DefinitionGroupCategory> optionGroups = optionPresetConfig.getData().getGroups();
        final PresetDescriptionConfig presetDescriptionConfig = BaseStorage.PRESET_LANG.get(optionPresetData.config.getName());

        // TreeMap keys the groups by name so buttons are added in alphabetical order, e.g. 'admin'
        // before 'basic'.
        final Map<String, Component> groups = new TreeMap<>();
        for (Map.Entry<String, DefinitionGroupCategory> optionGroupEntry : optionGroups.entrySet()) {
            final DefinitionGroupCategory optionGroupCat = optionGroupEntry.getValue();
            if (!optionGroupCat.isEnabled()) {
                continue;
            }

            final String groupName = optionGroupEntry.getKey();
            final boolean isAdminGroup = optionPresetConfig.getData().getGroups().get(groupName).isAdminGroup();
            // The node is prefix.preset.group, e.g. preset 'default' and user group 'basic' give
            // ralrolix.user.definition.option.default.basic; a player who can ignore this claim
            // passes without it.
            final String permission = isAdminGroup ? "ralrolix.admin.definition.option" : "ralrolix.user.definition.option";
            if (!player.hasPermission(permission + "." + optionPresetConfig.getName() + "." + groupName) && !src.getInternalPlayerData().canIgnoreClaim(claim)) {
                continue;
            }

            groups.put(groupName, presetDescriptionConfig.getData().getGroupDescription(groupName));
        }

        for (Map.Entry<String, Component> mapEntry : groups.entrySet()) {
            final String group = mapEntry.getKey();
            final String translatedGroup = presetDescriptionConfig.getData().getGroupName(mapEntry.getKey());
            // The category is fetched again by key to read its icon; every key in groups came from
            // optionGroups, so the lookup finds it.
            final DefinitionGroupCategory groupCat = optionGroups.get(group);
            final Component title = Component.text(translatedGroup).color(NamedTextColor.LIGHT_PURPLE);
            final Component lore = mapEntry.getValue();

            // Groups without an icon fall back to a plain stone item; both variants carry the
            // group description as lore and open the type chooser.
            Icon icon = groupCat.getIcon();
            if (icon == null) {
                GUI_OPTION_GROUP.addItem(ItemBuilder.from(ItemTypes.STONE).lore(lore).name(title).asGuiItem(event -> {
                     this.loadOptionGroupTypeMenu(src, claim, optionPresetData, group);
                 }));
            } else {
                final ItemStack material = playerData.getInventoryGui().getIconMaterial(icon, ItemTypes.STONE);
                GUI_OPTION_GROUP.addItem(ItemBuilder.from(material).lore(lore).name(title).asGuiItem(event -> {
                    this.loadOptionGroupTypeMenu(src, claim, optionPresetData, group);
                }));
            }
        }

        // Back button at row 2, column 1 steps to the previous menu.
        Icon icon = playerData.getInventoryGui().getBackIcon();
        ItemStack material = playerData.getInventoryGui().getIconMaterial(icon, ItemTypes.STONE);
        GUI_OPTION_GROUP.setItem(2, 1, ItemBuilder.from(material).name(icon.getTitle())
                .flags(((GDIcon)icon).getItemFlags()).lore(icon.getLore())
                .glow(icon.isEnchanted()).asGuiItem(event -> {
                    playerData.getInventoryGui().prevMenu(player, GUI_OPTION_GROUP);
                }));

        // Opened from a server task, as with the preset menu.
        if (RalroLixPlugin.getMajorMinecraftVersion() < 17) {
            Sponge.server().scheduler().submit(Task.builder().plugin(GDBootstrap.getInstance().pluginContainer).execute(() -> GUI_OPTION_GROUP.open(player)).build());
        } else {
            Sponge.server().scheduler().submit(Task.builder().plugin(GDBootstrap.getInstance().pluginContainer).execute(() -> GUI_OPTION_GROUP.open(player)).build());
        }
    }

    /**
     * Third level: offers the 'public' and 'owner' icons from the 'option' icon map; the chosen
     * button sets isOwnerMode before building the definition menu, which makes getClaimOwner pick
     * the holder for reading and writing.
     */
    public void loadOptionGroupTypeMenu(GDPermissionUser src, GDClaim claim, OptionPresetData optionPresetData, String optionGroup) {
        final ServerPlayer player = src.getOnlinePlayer();
        final GDPlayerData playerData = src.getInternalPlayerData();
        GUI_OPTION_GROUP_TYPE = Gui.gui().title(MessageCache.getInstance().INVENTORY_UI_SELECT_OPTION_GROUP).rows(2).disableAllInteractions().create();
        // Entries keyed 'public' and 'owner' are expected here; their title, lore, flags, glow and
        // quantity are used as configured.
        final Map<String, Icon> iconMap = playerData.getInventoryGui().getConfig().getIconMap("option");

        GUI_OPTION_GROUP_TYPE.setDefaultClickAction(event -> InventoryGui.processDefaultClickAction(event));
        GUI_OPTION_GROUP_TYPE.setOpenGuiAction(event -> src.getInternalPlayerData().getInventoryGui().handleGuiOpenEvent(player, GUI_OPTION_GROUP_TYPE, "option_group_type"));
        GUI_OPTION_GROUP_TYPE.setCloseGuiAction(event -> src.getInternalPlayerData().getInventoryGui().handleGuiCloseEvent(player, GUI_OPTION_GROUP_TYPE));

        Icon icon = iconMap.get("public");
        ItemStack material = playerData.getInventoryGui().getIconMaterial(icon, ItemTypes.STONE);
        GUI_OPTION_GROUP_TYPE.addItem(ItemBuilder.from(material).lore(icon.getLore()).name(icon.getTitle())
                .flags(((GDIcon)icon).getItemFlags())
                .glow(icon.isEnchanted()).amount(icon.getQuantity()).asGuiItem(event -> {
                    // The mode is stored on the instance, not captured, so later reads and writes
                    // through this instance use it until the other button is pressed.
                    this.isOwnerMode = false;
                    this.loadOptionDefinitionMenu(src, claim, optionPresetData, optionGroup);
                }));

        icon = iconMap.get("owner");
        material = playerData.getInventoryGui().getIconMaterial(icon, ItemTypes.STONE);
        GUI_OPTION_GROUP_TYPE.addItem(ItemBuilder.from(material).lore(icon.getLore()).name(icon.getTitle())
                .flags(((GDIcon)icon).getItemFlags())
                .glow(icon.isEnchanted()).amount(icon.getQuantity()).asGuiItem(event -> {
                    this.isOwnerMode= true;
                    this.loadOptionDefinitionMenu(src, claim, optionPresetData, optionGroup);
                }));

        // The icon variable is reused for the back button, placed at row 2, column 1.
        icon = playerData.getInventoryGui().getBackIcon();
        material = playerData.getInventoryGui().getIconMaterial(icon, ItemTypes.STONE);
        GUI_OPTION_GROUP_TYPE.setItem(2, 1, ItemBuilder.from(material).name(icon.getTitle())
                .flags(((GDIcon)icon).getItemFlags()).lore(icon.getLore())
                .glow(icon.isEnchanted()).asGuiItem(event -> {
                    playerData.getInventoryGui().prevMenu(player, GUI_OPTION_GROUP_TYPE);
                }));

        if (RalroLixPlugin.getMajorMinecraftVersion() < 17) {
            Sponge.server().scheduler().submit(Task.builder().plugin(GDBootstrap.getInstance().pluginContainer).execute(() -> GUI_OPTION_GROUP_TYPE.open(player)).build());
        } else {
            Sponge.server().scheduler().submit(Task.builder().plugin(GDBootstrap.getInstance().pluginContainer).execute(() -> GUI_OPTION_GROUP_TYPE.open(player)).build());
        }

    }

    /**
     * Fourth level: a 3-row paginated menu with the definitions in rows 1 and 2 and navigation in
     * row 3. Filtering, sorting and item creation run on the executor; opening and paging back to
     * the remembered page run in a server task. Called again after each successful value change so
     * the shown status stays current.
     */
    protected void loadOptionDefinitionMenu(GDPermissionUser src, GDClaim claim, OptionPresetData optionPresetData, String optionGroup) {
        // Before the field is replaced, the page the player was on is remembered so the rebuilt
        // menu can reopen there; on the first call the default of 1 stays.
        if (GUI_OPTION_DEFINITION != null) {
            lastActivePage = GUI_OPTION_DEFINITION.getCurrentPageNum();
        }
        final ServerPlayer player = src.getOnlinePlayer();

        // The group name is capitalized for the title, e.g. 'general' becomes 'General'.
        final Component menuTitle = RalroLixPlugin.getInstance().messageData.getMessage("inventory-ui-group-option-definitions", ImmutableMap.of(
                "group", optionGroup.substring(0, 1).toUpperCase() + optionGroup.substring(1)));
        // pageSize 18 is two full rows of nine, leaving row 3 for back, previous, page number and
        // next.
        GUI_OPTION_DEFINITION = Gui.paginated().title(menuTitle).rows(3).pageSize(18).create();
        // From here on this call works on the menu it just built, even once a quicker rebuild has
        // put another one in the field.
        final PaginatedGui GUI_OPTION_DEFINITION = this.GUI_OPTION_DEFINITION;
        GUI_OPTION_DEFINITION.setDefaultClickAction(event -> InventoryGui.processDefaultClickAction(event));
        GUI_OPTION_DEFINITION.setOpenGuiAction(event -> src.getInternalPlayerData().getInventoryGui().handleGuiOpenEvent(player, GUI_OPTION_DEFINITION, "option_definition"));
        GUI_OPTION_DEFINITION.setCloseGuiAction(event -> src.getInternalPlayerData().getInventoryGui().handleGuiCloseEvent(player, GUI_OPTION_DEFINITION));

        final GDPlayerData playerData = src.getInternalPlayerData();
        // The page indicator shows the page number as its stack size, starting from the new menu's
        // current page.
        Icon pageIcon = playerData.getInventoryGui().getCurrentPageIcon();
        ItemStack pageMaterial = playerData.getInventoryGui().getIconMaterial(pageIcon, ItemTypes.PAPER);
        final GuiItem pageItem = ItemBuilder.from(pageMaterial).name(pageIcon.getTitle())
                .flags(((GDIcon)pageIcon).getItemFlags())
                .lore(pageIcon.getLore())
                .glow(pageIcon.isEnchanted())
                .amount(GUI_OPTION_DEFINITION.getCurrentPageNum())
                .asGuiItem();

        // All config filtering and item building happen off the main thread; nothing is shown
        // until the scheduled open below.
        RalroLixPlugin.getInstance().executor.execute(() -> {
            final PresetConfig optionPresetConfig = optionPresetData.config;
            Map<String, DefinitionGroupCategory> optionGroups = optionPresetConfig.getData().getGroups();
            final DefinitionGroupCategory optionGroupCat = optionGroups.get(optionGroup);
            // A missing or empty group sends a not-found message naming the group and builds
            // nothing, so the menu is never opened.
            if (optionGroupCat == null || optionGroupCat.getOptionDefinitions().isEmpty()) {
                RalroLixPlugin.sendMessage(player, MessageConfig.MESSAGE_DATA.getMessage("option-ui-definitions-not-found", ImmutableMap.of(
                        "group", optionGroup)));
                return;
            }
            // Iteration uses a copy of the category's definitions; display order comes only from
            // the TreeMap that follows.
            final Map<String, GDOptionDefinition> definitions = new HashMap<>(optionGroupCat.getOptionDefinitions());

            final Map<String, GDOptionDefinition> sortedOptionMap = new TreeMap<>();
            for (GDOptionDefinition customOption : definitions.values()) {
                // A definition is shown only if it is enabled, belongs to this preset (names
                // compared ignoring case) and its option is enabled globally.
                if (!customOption.isEnabled() || !customOption.getPresetName().equalsIgnoreCase(optionPresetConfig.getName()) || !GDOptions.isOptionEnabled(customOption.getOptionData().getOption())) {
                    continue;
                }
                // Admin and user definitions each need their own node, prefix.preset.group.name
                // with group and name lower-cased, e.g. preset 'default', group 'General', name
                // 'MyOpt' give ralrolix.user.definition.option.default.general.myopt; ignoreClaims
                // skips both checks.
                if (customOption.isAdmin() && !playerData.ignoreClaims && !player.hasPermission("ralrolix.admin.definition.option." + customOption.getPresetName() + "." + optionGroup.toLowerCase() + "." + customOption.getName().toLowerCase())) {
                    continue;
                }
                if (!customOption.isAdmin() && !playerData.ignoreClaims && !player.hasPermission("ralrolix.user.definition.option." + customOption.getPresetName() + "." + optionGroup.toLowerCase() + "." + customOption.getName().toLowerCase())) {
                    continue;
                }
                // Keyed by definition name so the menu lists them alphabetically; two definitions
                // with the same name keep only the last one visited.
                sortedOptionMap.put(customOption.getName(), customOption);
            }

            for (GDOptionDefinition customOption : sortedOptionMap.values()) {
                // Reads the current value once per item and prepares the status line, hint lines
                // and default click consumer that the item uses.
                final InventoryOptionData optionData = this.getCustomClickableText(src, claim, customOption, optionPresetData, optionGroup);

                final Option<?> option = customOption.getOptionData().getOption();
                final Component title = Component.text(customOption.getTranslatedName()).color(NamedTextColor.GOLD).decoration(TextDecoration.ITALIC, false);
                final Component lore = customOption.getDescription();
                final Icon icon = customOption.getIcon();

                // Without an icon the item is a stone block whose click runs the prepared
                // consumer, whatever the click type or option type.
                if (icon == null) {
                    GUI_OPTION_DEFINITION.addItem(ItemBuilder.from(ItemTypes.STONE).lore(lore).name(title).asGuiItem(event -> {
                        event.setCancelled(true);
                        optionData.getConsumer().accept(player);
                    }));
                } else {
                    ItemStack material = playerData.getInventoryGui().getIconMaterial(icon, ItemTypes.STONE);
                    // The description is turned into a legacy string, its '&' codes translated,
                    // and wrapped at 30 characters; each wrapped line becomes a non-italic lore
                    // component.
                    final String legacyMessage = LegacyHexSerializer.serialize(customOption.getDescription());
                    final List<String> descriptions = Arrays.asList(ChatPaginator.wordWrap(
                            ChatColor.translateAlternateColorCodes('&', legacyMessage), 30));
                    final List<Component> descriptionComponents = new ArrayList<>();
                    for (String desc : descriptions) {
                        descriptionComponents.add(Component.text(desc).decoration(TextDecoration.ITALIC, false));
                    }
                    // Lore order: status line, wrapped description, then the number hints, which
                    // are empty for non-number options.
                    final List<Component> components = new ArrayList<>();
                    components.add(optionData.getValue());
                    components.addAll(descriptionComponents);
                    components.addAll(optionData.getLore());
                    GUI_OPTION_DEFINITION.addItem(ItemBuilder.from(material).lore(components).name(title).glow(icon.isEnchanted()).amount(icon.getQuantity()).asGuiItem(event -> {
                        event.setCancelled(true);
                        // Non-number options ignore the click type and cycle to their next value.
                        // For Integer and Double: shift-left prompts for a typed value,
                        // shift-right resets to the definition's default, left decreases and right
                        // increases. Only the first matching branch runs, and the shift checks sit
                        // ahead of the plain ones.
                        if (!option.getAllowedType().isAssignableFrom(Integer.class) && !option.getAllowedType().isAssignableFrom(Double.class)) {
                            optionData.getConsumer().accept(player);
                        } else if (event instanceof ClickContainerEvent.Shift.Primary) {
                            // The menu is closed before prompting so the player can type into
                            // chat; the input consumer then waits for command input.
                            GUI_OPTION_DEFINITION.close(player);
                            this.createInputConsumer(src, claim, optionPresetData, customOption, optionGroup).accept(player);
                        } else if (event instanceof ClickContainerEvent.Shift.Secondary) {
                            // Reset path: passes the default value with adjust set, so the number
                            // is written as is unless it is null or at a bound.
                            this.newOptionValueConsumer(src, claim, customOption, optionPresetData, customOption.getDefaultValue(), optionGroup, false, true).accept(player);
                        } else if (event instanceof ClickContainerEvent.Primary) {
                            // Left click uses the value read when the menu was built, with
                            // leftArrow set to step down; right click below steps up.
                            this.newOptionValueConsumer(src, claim, customOption, optionPresetData, optionData.getCurrentValue(), optionGroup, true, false).accept(player);
                        } else if (event instanceof ClickContainerEvent.Secondary) {
                            this.newOptionValueConsumer(src, claim, customOption, optionPresetData, optionData.getCurrentValue(), optionGroup, false, false).accept(player);
                        }
                    }));
                }
            }
            // Navigation row: back at column 1, previous at 4, page number at 5 and next at 6.
            Icon icon = playerData.getInventoryGui().getBackIcon();
            ItemStack material = playerData.getInventoryGui().getIconMaterial(icon, ItemTypes.STONE);
            GUI_OPTION_DEFINITION.setItem(3, 1, ItemBuilder.from(material).name(icon.getTitle())
                    .flags(((GDIcon)icon).getItemFlags())
                    .lore(icon.getLore()).glow(icon.isEnchanted()).asGuiItem(event -> {
                        playerData.getInventoryGui().prevMenu(player, GUI_OPTION_DEFINITION);
                    }));
            icon = playerData.getInventoryGui().getPrevIcon();
            material = playerData.getInventoryGui().getIconMaterial(icon, ItemTypes.ARROW);
            GUI_OPTION_DEFINITION.setItem(3, 4, ItemBuilder.from(material).name(icon.getTitle())
                    .flags(((GDIcon)icon).getItemFlags())
                    .lore(icon.getLore()).glow(icon.isEnchanted()).asGuiItem(event -> {
                        // The stack size follows the page number and is set before turning the
                        // page.
                        pageItem.getItemStack().setQuantity(GUI_OPTION_DEFINITION.getPrevPageNum());
                        GUI_OPTION_DEFINITION.previous();
                        GUI_OPTION_DEFINITION.update();
                    }));
            GUI_OPTION_DEFINITION.setItem(3, 5, pageItem);
            icon = playerData.getInventoryGui().getNextIcon();
            material = playerData.getInventoryGui().getIconMaterial(icon, ItemTypes.ARROW);
            GUI_OPTION_DEFINITION.setItem(3, 6, ItemBuilder.from(material).name(icon.getTitle())
                    .flags(((GDIcon)icon).getItemFlags())
                    .lore(icon.getLore()).glow(icon.isEnchanted()).asGuiItem(event -> {
                        // getNextPageNum is read before next() turns the page, so the stack
                        // already shows the page being moved to.
                        pageItem.getItemStack().setQuantity(GUI_OPTION_DEFINITION.getNextPageNum());
                        GUI_OPTION_DEFINITION.next();
                        GUI_OPTION_DEFINITION.update();
                    }));

            // Both version branches do the same: open the menu, then advance one page for each
            // count above 1 in lastActivePage, keeping the page stack size in step. Example: a
            // player last on page 3 causes two next() calls, leaving lastActivePage at 1 for the
            // next rebuild.
            if (RalroLixPlugin.getMajorMinecraftVersion() < 17) {
                Sponge.server().scheduler().submit(Task.builder().plugin(GDBootstrap.getInstance().pluginContainer).execute(() -> {
                    GUI_OPTION_DEFINITION.open(player);
                    while (lastActivePage > 1) {
                        lastActivePage--;
                        GUI_OPTION_DEFINITION.next();
                        pageItem.getItemStack().setQuantity(GUI_OPTION_DEFINITION.getCurrentPageNum());
                        GUI_OPTION_DEFINITION.update();
                    }
                }).build());
            } else {
                Sponge.server().scheduler().submit(Task.builder().plugin(GDBootstrap.getInstance().pluginContainer).execute(() -> {
                    GUI_OPTION_DEFINITION.open(player);
                    while (lastActivePage > 1) {
                        lastActivePage--;
                        GUI_OPTION_DEFINITION.next();
                        pageItem.getItemStack().setQuantity(GUI_OPTION_DEFINITION.getCurrentPageNum());
                        GUI_OPTION_DEFINITION.update();
                    }
                }).build());
            }
        });
    }

    /**
     * Builds the shift-left handler: it stamps the request time, installs an add consumer as the
     * player's pending command consumer, and sends a clickable prompt whose click suggests an
     * empty command line.
     */
    private Consumer<Subject> createInputConsumer(GDPermissionUser src, GDClaim claim, OptionPresetData optionPresetData, GDOptionDefinition definition, String optionGroup) {
        final GDPlayerData playerData = src.getInternalPlayerData();
        final ServerPlayer player = src.getOnlinePlayer();
        return consumer -> {
            playerData.commandInputTimestamp = Instant.now();
            playerData.commandConsumer = this.createAddConsumer(src, claim, playerData, optionPresetData, definition, optionGroup);
            RalroLixPlugin.sendMessage(player, Component.text()
                .append(Component.text()
                    .append(MessageCache.getInstance().INPUT_ENTER_VALUE)
                    .clickEvent(ClickEvent.suggestCommand("")))
                .build());
        };
    }

    /**
     * Runs once the typed text is in playerData.commandInput and applies it with adjust set: a
     * parsable number is stored unchanged, an unparsable one becomes 1, and a MIN or MAX option
     * equal to its bound becomes undefined. Then it clears the pending input and schedules a
     * return to the previous menu.
     */
    private Consumer<Subject> createAddConsumer(GDPermissionUser src, GDClaim claim, GDPlayerData playerData, OptionPresetData optionPresetData, GDOptionDefinition definition, String optionGroup) {
        final ServerPlayer player = src.getOnlinePlayer();
        return consumer -> {
            final String value = playerData.commandInput;
            newOptionValueConsumer(src, claim, definition, optionPresetData, value, optionGroup, false, true).accept(player);
            // Clearing both ends the pending input; the write itself continues asynchronously.
            playerData.commandInputTimestamp = null;
            playerData.commandConsumer = null;
            Sponge.server().scheduler().submit(Task.builder().plugin(GDBootstrap.getInstance().pluginContainer).execute(() -> playerData.getInventoryGui().prevMenu(player, null)).build());
        };
    }

    /**
     * Produces the status line, number hints and click consumer for one definition. The current
     * value is read from the claim for the holder getClaimOwner picks, with the definition's
     * contexts.
     */
    private InventoryOptionData getCustomClickableText(GDPermissionUser src, GDClaim claim, GDOptionDefinition customOption, OptionPresetData optionPresetData, String optionGroup) {
        // Editing is granted unconditionally here, so number options always get the hints and
        // every item gets the value-changing consumer.
        final boolean hasEditPermission = true;

        final Option<?> option = customOption.getOptionData().getOption();
        Set<Context> contexts = new HashSet<>(customOption.getOptionData().getContexts());
        final String currentValue = claim.getOptionValue(option, this.getClaimOwner(claim, src, RalroLixPlugin.GD_DEFINITION_HOLDER), contexts);
        TextColor color = NamedTextColor.GREEN;
        boolean isNumber = false;
        // Integer and Double options count as numbers; these alone get click hints.
        if (option.getAllowedType().isAssignableFrom(Integer.class) || option.getAllowedType().isAssignableFrom(Double.class)) {
            isNumber = true;
        }

        List<Component> valueComponents = new ArrayList<>();
        // Status line reads label, ': ' and the value lower-cased in green, all non-italic.
        TextComponent.Builder builder = Component.text()
                .append(MessageCache.getInstance().LABEL_STATUS.color(NamedTextColor.GRAY).decoration(TextDecoration.ITALIC, false))
                .append(Component.text(": "))
                .append(Component.text(currentValue.toLowerCase(), color).decoration(TextDecoration.ITALIC, false));
        if (isNumber && hasEditPermission) {
            final Component valueHover = Component.text()
                .append(MessageCache.getInstance().INVENTORY_UI_OPTION_LEFT_CLICK_DECREASE)
                .append(Component.newline())
                .append(MessageCache.getInstance().INVENTORY_UI_OPTION_RIGHT_CLICK_INCREASE)
                .append(Component.newline())
                .append(MessageCache.getInstance().INVENTORY_UI_OPTION_SHIFT_LEFT_CLICK_SET)
                .append(Component.newline())
                .append(MessageCache.getInstance().INVENTORY_UI_OPTION_SHIFT_RIGHT_CLICK_RESET)
                .build();
            // The four hint lines are joined with newlines, then serialized, wrapped at 30
            // characters and rebuilt as non-italic lines, like the description.
            final String legacyMessage = LegacyHexSerializer.serialize(valueHover);
            final List<String> descriptions = Arrays.asList(ChatPaginator.wordWrap(
                    ChatColor.translateAlternateColorCodes('&', legacyMessage), 30));
            valueComponents = new ArrayList<>();
            for (String desc : descriptions) {
                valueComponents.add(Component.text(desc).decoration(TextDecoration.ITALIC, false));
            }
        }

        // The default consumer steps from currentValue with leftArrow and adjust both false, which
        // for numbers matches a right click.
        return new InventoryOptionData(currentValue, builder.build(), valueComponents, hasEditPermission ? newOptionValueConsumer(src, claim, customOption, optionPresetData, currentValue, optionGroup, false, false) : DUMMY_CONSUMER);
    }

    /**
     * Callback body for a preset's chat entry: opens the definition menu for the given group
     * directly, skipping the group and type menus.
     */
    private Consumer<Subject> createCustomOptionConsumer(GDPermissionUser src, GDClaim claim, OptionPresetData optionPresetData, String optionGroup) {
        return consumer -> {
            this.loadOptionDefinitionMenu(src, claim, optionPresetData, optionGroup);
        };
    }

    /**
     * Returns the first group, in the config map's iteration order, for which the player holds
     * prefix.preset.type.group, or the first group of all when the player can ignore the claim;
     * null when none qualifies. Example: user group 'basic' in preset 'default' with type 'public'
     * checks ralrolix.user.custom.flag.default.public.basic.
     */
    private String getOptionPresetDefaultGroup(String optionDefinitionType, PresetConfig optionPresetConfig, GDClaim claim, GDPermissionUser user) {
        for (Map.Entry<String, DefinitionGroupCategory> groupEntry : optionPresetConfig.getData().getGroups().entrySet()) {
            final String permission = groupEntry.getValue().isAdminGroup() ? "ralrolix.admin.custom.flag" : "ralrolix.user.custom.flag";
            if (!user.getOnlinePlayer().hasPermission(permission + "." + optionPresetConfig.getName() + "." + optionDefinitionType + "." + groupEntry.getKey()) && !user.getInternalPlayerData().canIgnoreClaim(claim)) {
                continue;
            }
            return groupEntry.getKey();
        }

        return null;
    }

    /**
     * Chooses the holder whose option values are read and written. Owner mode targets the admin
     * user for admin claims, the world user for wilderness, else the owner's subject; otherwise a
     * claim in a claim group uses the group holder and any other claim the fallback.
     */
    private GDPermissionHolder getClaimOwner(Claim claim, GDPermissionUser src, GDPermissionHolder fallbackHolder) {
        // In owner mode, definitions are applied to the claim owner
        if (this.isOwnerMode) {
            if (claim.isAdminClaim()) {
                return RalroLixPlugin.ADMIN_USER;
            } else if (claim.isWilderness()) {
                return RalroLixPlugin.WORLD_USER;
            }
            return ((GDClaim) claim).getOwnerPlayerData().getSubject();
        }

        // Use group holder
        if (claim.getClaimGroup() != null) {
            return RalroLixPlugin.GD_CLAIM_GROUP_HOLDER;
        }

        return fallbackHolder;
    }

    /**
     * Builds the consumer that derives the next value from currentValue and writes it. Each type
     * block whose type the option accepts computes a string or 'undefined', which is stored with
     * the claim's contexts; on success the definition menu is rebuilt on the server thread.
     */
    private Consumer<Subject> newOptionValueConsumer(GDPermissionUser src, GDClaim claim, GDOptionDefinition definition, OptionPresetData optionPresetData, String currentValue, String group, boolean leftArrow, boolean adjust) {
        final Option<?> option = definition.getOptionData().getOption();
        final Set<Context> contexts = definition.getOptionData().getContexts();
        return consumer -> {
             // Stays empty if the option's allowed type matches none of the blocks below.
             String newValue = "";
             // Tristate cycles true, false, undefined, then true again; unrecognized text and
             // numeric zero read as undefined, so they go to true.
             if (option.getAllowedType().isAssignableFrom(Tristate.class)) {
                 Tristate value = getMenuTypeValue(TypeToken.get(Tristate.class), currentValue);
                 if (value == Tristate.TRUE) {
                     newValue = "false";
                 } else if (value == Tristate.FALSE) {
                     newValue = "undefined";
                 } else {
                     newValue = "true";
                 }
            }
            // Boolean inverts the parsed value and writes it as the lower-cased text of the
            // matching Tristate.
            if (option.getAllowedType().isAssignableFrom(Boolean.class)) {
                Boolean value = this.<Boolean>getMenuTypeValue(TypeToken.get(Boolean.class), currentValue);
                Tristate result = Tristate.fromBoolean(!value);
                newValue = result.toString().toLowerCase();
            }
            // Game mode cycles undefined or unreadable, adventure, creative, survival, spectator,
            // then back to undefined.
            if (option.getAllowedType().isAssignableFrom(GameModeType.class)) {
                GameModeType value = this.<GameModeType>getMenuTypeValue(TypeToken.get(GameModeType.class), currentValue);
                if (value == null || value == GameModeTypes.UNDEFINED) {
                    newValue = "adventure";
                } else if (value == GameModeTypes.ADVENTURE) {
                    newValue = "creative";
                } else if (value == GameModeTypes.CREATIVE) {
                    newValue = "survival";
                } else if (value == GameModeTypes.SURVIVAL) {
                    newValue = "spectator";
                } else {
                    newValue = "undefined";
                }
            }
            // Create mode cycles undefined, area, volume, undefined; weather below cycles
            // undefined, clear, downfall, undefined, with unreadable text treated as undefined.
            if (option.getAllowedType().isAssignableFrom(CreateModeType.class)) {
                CreateModeType value = this.<CreateModeType>getMenuTypeValue(TypeToken.get(CreateModeType.class), currentValue);
                if (value == null || value == CreateModeTypes.UNDEFINED) {
                    newValue = "area";
                } else if (value == CreateModeTypes.AREA) {
                    newValue = "volume";
                } else {
                    newValue = "undefined";
                }
            }
            if (option.getAllowedType().isAssignableFrom(WeatherType.class)) {
                WeatherType value = this.<WeatherType>getMenuTypeValue(TypeToken.get(WeatherType.class), currentValue);
                if (value == null || value == WeatherTypes.UNDEFINED) {
                    newValue = "clear";
                } else if (value == WeatherTypes.CLEAR) {
                    newValue = "downfall";
                } else {
                    newValue = "undefined";
                }
            }
            // Left: null or below 1 only sends a not-defined message and writes undefined; 1 on a
            // level or Y-size option becomes undefined; otherwise minus 1, e.g. 5 gives 4. Right
            // and reset: null becomes 1; a MIN option at world min height minus 1 or a MAX option
            // at world max height becomes undefined; otherwise plus 1 on right and unchanged on
            // reset.
            if (option.getAllowedType().isAssignableFrom(Integer.class)) {
                Integer value = this.<Integer>getMenuTypeValue(TypeToken.get(Integer.class), currentValue);
                if (leftArrow) {
                    if (value == null || value < 1) {
                        RalroLixPlugin.sendMessage(src.getOnlinePlayer(), MessageCache.getInstance().OPTION_UI_NOT_DEFINED.color(NamedTextColor.RED));
                    } else if ((option == Options.MIN_LEVEL || option == Options.MAX_LEVEL || option == Options.MIN_SIZE_Y || option == Options.MAX_SIZE_Y) && value == 1) {
                        value = null;
                    } else {
                        value -= 1;
                        if (RalroLixPlugin.getMajorMinecraftVersion() > 16 && value <= 0 && option == Options.MAX_LEVEL) {
                            value = NMSUtil.getInstance().getWorldMaxHeight(claim.getWorld());
                        }
                    }
                } else if (value == null) {
                    value = 1;
                } else if ((option == Options.MIN_SIZE_Y || option == Options.MIN_LEVEL) && value == NMSUtil.getInstance().getWorldMinHeight(claim.getWorld()) - 1) {
                    value = null;
                } else if ((option == Options.MAX_SIZE_Y || option == Options.MAX_LEVEL) && value == NMSUtil.getInstance().getWorldMaxHeight(claim.getWorld())) {
                    value = null;
                } else if (!adjust) {
                    value += 1;
                }

                newValue = value == null ? "undefined" : String.valueOf(value);
            }
            // Double steps by 0.1. Left: null or negative only sends the message; otherwise
            // subtract 0.1 (skipped on reset), then ABANDON_RETURN_RATIO at or below 0 becomes
            // undefined and other negatives rise to 0, e.g. 0.05 gives 0. Right: null becomes 1.0,
            // otherwise plus 0.1.
            if (option.getAllowedType().isAssignableFrom(Double.class)) {
                Double value = this.<Double>getMenuTypeValue(TypeToken.get(Double.class), currentValue);
                if (leftArrow) {
                    if (value == null || value < 0) {
                        RalroLixPlugin.sendMessage(src.getOnlinePlayer(), MessageCache.getInstance().OPTION_UI_NOT_DEFINED.color(NamedTextColor.RED));
                    } else {
                        if (!adjust) {
                            value = value - 0.1;
                        }
                        if (option == Options.ABANDON_RETURN_RATIO && value <= 0) {
                            value = null;
                        } else if (value < 0) {
                            value = 0D;
                        }
                    }
                } else if (value == null) {
                    value = 1.0D;
                } else if (!adjust) {
                    value += 0.1;
                }

                // Zero is written as '0' and other values with one decimal, e.g. 1.0 plus 0.1
                // formats as '1.1', which also rounds away floating-point drift.
                newValue = value == null ? "undefined" : value == 0D ? "0" : String.format("%.1f", value);
            }

            // Build the contexts for this claim
            final Set<Context> newContexts = new HashSet<>(contexts);
            // The definition's contexts are copied and any gd_claim_default context is dropped, so
            // the value is bound to this claim's own context instead.
            Iterator<Context> iterator = newContexts.iterator();
            while (iterator.hasNext()) {
                final Context context = iterator.next();
                if (context.getKey().equals("gd_claim_default")) {
                    iterator.remove();
                }
            }
            newContexts.add(claim.getPermissionContext());
            // A server context is prepared only when the permission layer reports a server name,
            // and added below only if no context with key 'server' is present yet.
            Context serverContext  = null;
            final String serverName = PermissionUtil.getInstance().getServerName();
            if (serverName != null) {
                serverContext = new Context("server", serverName);
            }

            iterator = newContexts.iterator();
            boolean hasServerContext = false;
            while (iterator.hasNext()) {
                final Context context = iterator.next();
                if (context.getKey().equals("server")) {
                    hasServerContext = true;
                    break;
                }
            }

            if (!hasServerContext && serverContext != null) {
                newContexts.add(serverContext);
            }

            // Final copies for use inside the async callbacks.
            final Context permServerContext = serverContext;
            final String permValue = newValue;
            // The holder is chosen when the click runs, from the current isOwnerMode and claim.
            final CompletableFuture<PermissionResult> future = PermissionUtil.getInstance()
                    .setOptionDefinition(this.getClaimOwner(claim, src, RalroLixPlugin.GD_DEFINITION_HOLDER), definition, newValue, newContexts, false);
            // On failure the write is retried once without the server context prepared here; a
            // server context that came with the definition stays. If the retry fails too, nothing
            // further happens.
            future.thenAcceptAsync(r -> {
                if (!r.successful()) {
                    // retry without the server context
                    newContexts.remove(permServerContext);
                    final CompletableFuture<PermissionResult> newFuture = PermissionUtil.getInstance()
                            .setOptionDefinition(this.getClaimOwner(claim, src, RalroLixPlugin.GD_DEFINITION_HOLDER), definition, permValue, newContexts, false);
                    newFuture.thenAccept(r2 -> {
                        if (r2.successful()) {
                            // Weather refresh and menu rebuild return to the server thread through
                            // the scheduler; the player's weather is rechecked only for
                            // PLAYER_WEATHER.
                            Sponge.server().scheduler().submit(Task.builder().plugin(GDBootstrap.getInstance().pluginContainer).execute(() -> {
                                if (option == Options.PLAYER_WEATHER) {
                                    CommonEntityEventHandler.getInstance().checkPlayerWeather(src, claim, claim, true);
                                }
                                this.loadOptionDefinitionMenu(src, claim, optionPresetData, group);
                            }).build());
                        }
                    });

                } else {
                    // Success on the first try takes the same follow-up as a successful retry.
                    Sponge.server().scheduler().submit(Task.builder().plugin(GDBootstrap.getInstance().pluginContainer).execute(() -> {
                        if (option == Options.PLAYER_WEATHER) {
                            CommonEntityEventHandler.getInstance().checkPlayerWeather(src, claim, claim, true);
                        }
                        this.loadOptionDefinitionMenu(src, claim, optionPresetData, group);
                    }).build());
                }
            });
        };
    }

    /**
     * Parses a stored option string into the token's type, erased to its raw class, testing
     * Double, Integer, String, Boolean, Tristate, GameModeType, WeatherType and CreateModeType in
     * that order. Unparsable numbers and unmatched names give null, while Tristate falls back to
     * UNDEFINED.
     */
    @SuppressWarnings("unchecked")
    private static <T> T getMenuTypeValue(TypeToken<T> type, String value) {
        final Class<?> typeClass = GenericTypeReflector.erase(type.getType());
        if (typeClass.isAssignableFrom(Double.class)) {
            try {
                return (T) Double.valueOf(value);
            } catch (NumberFormatException e) {
                return null;
            }
        } else if (typeClass.isAssignableFrom(Integer.class)) {
            try {
                return (T) Integer.valueOf(value);
            } catch (NumberFormatException e) {
                return null;
            }
        } else if (typeClass.isAssignableFrom(String.class)) {
            return (T) value;
        } else if (typeClass.isAssignableFrom(Boolean.class)) {
            // Only 'true' and 'false', in any case, parse; other text falls through to null.
            if (value.equalsIgnoreCase("false")) {
                return (T) Boolean.valueOf(value);
            } else if (value.equalsIgnoreCase("true")) {
                return (T) Boolean.valueOf(value);
            }
        } else if (typeClass.isAssignableFrom(Tristate.class)) {
            if (value.equalsIgnoreCase("undefined")) {
                return (T) Tristate.UNDEFINED;
            } else if (value.equalsIgnoreCase("true")) {
                return (T) Tristate.TRUE;
            } else if (value.equalsIgnoreCase("false")) {
                return (T) Tristate.FALSE;
            } else {
                // Numeric tristate text: 1 is TRUE, 0 or non-numeric is UNDEFINED, and any other
                // integer such as -1 or 2 is FALSE.
                int permValue = 0;
                try {
                    permValue = Integer.parseInt(value);
                } catch (NumberFormatException e) {
                    return (T) Tristate.UNDEFINED;
                }
                if (permValue == 0) {
                    return (T) Tristate.UNDEFINED;
                } else {
                    return permValue == 1 ? (T) Tristate.TRUE : (T) Tristate.FALSE;
                }
            }
        } else if (typeClass.isAssignableFrom(GameModeType.class)) {
            // Names match ignoring case; an unmatched name returns null, which the cycling code
            // treats like undefined.
            if (value.equalsIgnoreCase("undefined")) {
                return (T) GameModeTypes.UNDEFINED;
            } else if (value.equalsIgnoreCase("adventure")) {
                return (T) GameModeTypes.ADVENTURE;
            } else if (value.equalsIgnoreCase("creative")) {
                return (T) GameModeTypes.CREATIVE;
            } else if (value.equalsIgnoreCase("survival")) {
                return (T) GameModeTypes.SURVIVAL;
            } else if (value.equalsIgnoreCase("spectator")) {
                return (T) GameModeTypes.SPECTATOR;
            }
        } else if (typeClass.isAssignableFrom(WeatherType.class)) {
            if (value.equalsIgnoreCase("undefined")) {
                return (T) WeatherTypes.UNDEFINED;
            } else if (value.equalsIgnoreCase("clear")) {
                return (T) WeatherTypes.CLEAR;
            } else if (value.equalsIgnoreCase("downfall")) {
                return (T) WeatherTypes.DOWNFALL;
            }
        } else if (typeClass.isAssignableFrom(CreateModeType.class)) {
            if (value.equalsIgnoreCase("undefined")) {
                return (T) CreateModeTypes.UNDEFINED;
            } else if (value.equalsIgnoreCase("area")) {
                return (T) CreateModeTypes.AREA;
            } else if (value.equalsIgnoreCase("volume")) {
                return (T) CreateModeTypes.VOLUME;
            }
        }
        return null;
    }

}
