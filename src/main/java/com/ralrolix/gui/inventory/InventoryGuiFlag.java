/*
 * Builds a chain of inventory menus that let a player view and toggle flag definitions on a claim:
 * preset choice, group choice, trust tab choice, then a paginated list of definitions. Each load
 * method rebuilds its Gui into a public field, reports open and close events to the player's
 * InventoryGui, adds a back button that calls prevMenu, and opens the menu through the Sponge
 * scheduler. The instance field tabType is shared state that is set by the tab menu and read by
 * the filtering, the value lookups and the holder choice, so a tab must be picked before
 * definitions load. Clicking a definition runs a consumer that flips its stored value, writes it
 * through PermissionUtil, and reloads the definition menu at the page saved in lastActivePage.
 */
package com.ralrolix.gui.inventory;

import static com.ralrolix.configuration.MessageConfig.MESSAGE_DATA;

import com.google.common.collect.ImmutableMap;
import com.ralrolix.GDBootstrap;
import com.ralrolix.GDPlayerData;
import com.ralrolix.RalroLixPlugin;
import com.ralrolix.api.Tristate;
import com.ralrolix.api.claim.Claim;
import com.ralrolix.api.claim.ClaimContexts;
import com.ralrolix.api.claim.TrustType;
import com.ralrolix.api.claim.TrustTypes;
import com.ralrolix.api.gui.Icon;
import com.ralrolix.api.permission.Context;
import com.ralrolix.api.permission.ResultTypes;
import com.ralrolix.api.permission.flag.Flag;
import com.ralrolix.api.permission.flag.FlagData;
import com.ralrolix.api.permission.flag.Flags;
import com.ralrolix.cache.MessageCache;
import com.ralrolix.cache.PermissionHolderCache;
import com.ralrolix.claim.GDClaim;
import com.ralrolix.configuration.PresetConfig;
import com.ralrolix.configuration.PresetDescriptionConfig;
import com.ralrolix.configuration.category.DefinitionGroupCategory;
import com.ralrolix.configuration.serializer.LegacyHexSerializer;
import com.ralrolix.event.GDCauseStackManager;
import com.ralrolix.gui.ChatPaginator;
import com.ralrolix.gui.GDIcon;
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
import com.ralrolix.permission.GDPermissionHolder;
import com.ralrolix.permission.GDPermissionManager;
import com.ralrolix.permission.GDPermissionUser;
import com.ralrolix.permission.flag.GDActiveFlagData;
import com.ralrolix.permission.flag.GDActiveFlagData.Type;
import com.ralrolix.permission.flag.GDFlagDefinition;
import com.ralrolix.permission.ui.TabType;
import com.ralrolix.provider.PermissionProvider.PermissionDataType;
import com.ralrolix.storage.BaseStorage;
import com.ralrolix.text.TextHelper;
import com.ralrolix.text.action.GDCallbackHolder;
import com.ralrolix.util.PermissionUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Consumer;

import net.md_5.bungee.api.ChatColor;

import org.spongepowered.api.Sponge;
import org.spongepowered.api.entity.living.player.server.ServerPlayer;
import org.spongepowered.api.item.ItemTypes;
import org.spongepowered.api.item.inventory.ItemStack;
import org.spongepowered.api.scheduler.Task;
import org.spongepowered.api.service.permission.Subject;

/**
 * Holds one player's flag menus and the tab and page state they share. Button and event handlers
 * capture this instance, so they read its fields when they run, not when they were created.
 */
public class InventoryGuiFlag {

    /**
     * Click action given to definitions the player may not edit, so clicking them does nothing.
     */
    private static final Consumer<Subject> DUMMY_CONSUMER = x -> {};
    /**
     * Each menu field is replaced by a new Gui on every call of its load method. Open, close and
     * back handlers read the field when the event fires, so they act on the latest menu of that
     * kind.
     */
    public Gui GUI_FLAG_PRESET;
    public PaginatedGui GUI_FLAG_DEFINITION;
    public Gui GUI_FLAG_GROUP;
    public Gui GUI_FLAG_GROUP_TYPE;
    /**
     * Trust tab in use. It starts at PUBLIC and is changed only by the buttons of the tab menu. It
     * decides which definitions are listed, which holder and data type are queried, and where a
     * click writes its value.
     */
    private TabType tabType = TabType.PUBLIC;
    /**
     * One-based page of the definition menu to show after a rebuild. It is copied from the
     * outgoing menu before a new one is built, then counted back down to 1 while the new menu is
     * advanced.
     */
    private int lastActivePage = 1;

    public InventoryGuiFlag() {
    }

    /**
     * Looks up or creates the cached permission user for the player, then continues with the user
     * overload.
     */
    public void loadMenu(ServerPlayer player, GDClaim claim) {
        final GDPermissionUser user = PermissionHolderCache.getInstance().getOrCreateUser(player);
        loadMenu(user, claim);
    }

    /**
     * Entry point of the menu chain. It builds a two-row preset menu whose items are filled on the
     * plugin executor, and it schedules open() on the server thread only after every item has been
     * added.
     */
    public void loadMenu(GDPermissionUser src, GDClaim claim) {
        final ServerPlayer player = src.getOnlinePlayer();
        final GDPlayerData playerData = src.getInternalPlayerData();
        // With exactly one active preset, the preset menu is skipped and that preset is opened
        // directly.
        if (RalroLixPlugin.getInstance().dataStore.getActiveFlagPresetMap(claim.getWorld()).size() == 1) {
            // The single map value is taken from its iterator, and its first permitted group
            // becomes the group stored in the preset data.
            final PresetConfig flagPreset = RalroLixPlugin.getInstance().dataStore.getActiveFlagPresetMap(claim.getWorld()).values().iterator().next();
            final String defaultGroup = getFlagPresetDefaultGroup(flagPreset, claim, src);
            this.loadFlagGroupMenu(src, claim, new FlagPresetData(flagPreset, defaultGroup, this.tabType));
            return;
        }

        // All interactions are disabled, so the player cannot take or move the items.
        this.GUI_FLAG_PRESET = Gui.gui()
                .title(MessageCache.getInstance().INVENTORY_UI_SELECT_FLAG_PRESET)
                .rows(2)
                .disableAllInteractions()
                .create();
        this.GUI_FLAG_PRESET.setDefaultClickAction(event -> InventoryGui.processDefaultClickAction(event));
        // The open event is tagged "flag_preset" when it is passed to the shared InventoryGui.
        this.GUI_FLAG_PRESET.setOpenGuiAction(event -> {
            src.getInternalPlayerData().getInventoryGui().handleGuiOpenEvent(player, this.GUI_FLAG_PRESET, "flag_preset");
        });
        this.GUI_FLAG_PRESET.setCloseGuiAction(event -> {
            src.getInternalPlayerData().getInventoryGui().handleGuiCloseEvent(player, this.GUI_FLAG_PRESET);
        });
        // Back button at row 2, column 1. It returns through prevMenu to the menu that was shown
        // before this one.
        Icon backIcon = playerData.getInventoryGui().getBackIcon();
        ItemStack material = playerData.getInventoryGui().getIconMaterial(backIcon, ItemTypes.STONE);
        this.GUI_FLAG_PRESET.setItem(2, 1, ItemBuilder.from(material)
                .name(backIcon.getTitle())
                .flags(((GDIcon) backIcon).getItemFlags())
                .lore(backIcon.getLore())
                .glow(backIcon.isEnchanted())
                .asGuiItem(event -> {
            playerData.getInventoryGui().prevMenu(player, this.GUI_FLAG_PRESET);
        }));
        // Permission checks for each preset run off the server thread. Opening has to be handed
        // back to the scheduler once the items are in place.
        RalroLixPlugin.getInstance().executor.execute(() -> {
            List<Component> textComponents = new ArrayList<>();
            // A preset is listed only when the player has at least one permitted group in it
            // (defaultGroup not null), the preset is enabled, and the player holds
            // ralrolix.user.definition.flag.<presetName>.
            for (Map.Entry<String, PresetConfig> mapEntry : RalroLixPlugin.getInstance().dataStore.getActiveFlagPresetMap(claim.getWorld()).entrySet()) {
                final String defaultGroup = getFlagPresetDefaultGroup(mapEntry.getValue(), claim, src);
                if (defaultGroup != null) {
                    if (mapEntry.getValue().getData().isEnabled() && player.hasPermission("ralrolix.user.definition.flag." + mapEntry.getValue().getName())) {
                        // A chat line is also built for each listed preset. Its run-command
                        // callback skips the group menu and opens the definition list for the
                        // preset's default group directly.
                        textComponents.add(Component.text()
                            .append(Component.text(mapEntry.getKey()).color(NamedTextColor.LIGHT_PURPLE))
                            .clickEvent(ClickEvent.runCommand(GDCallbackHolder.getInstance().createCallbackRunCommand(createCustomFlagConsumer(src, claim, new FlagPresetData(mapEntry.getValue(), defaultGroup, this.tabType), defaultGroup))))
                            .build());

                        Component title = Component.text(mapEntry.getKey()).color(NamedTextColor.LIGHT_PURPLE);
                        final Icon icon = mapEntry.getValue().getData().getIcon();
                        // A preset without an icon gets a plain stone item that carries only its
                        // title. continue then skips the icon-based item.
                        if (icon == null) {
                            GUI_FLAG_PRESET.addItem(ItemBuilder.from(ItemTypes.STONE)
                                    .name(title).asGuiItem(event -> {
                                        loadFlagGroupMenu(src, claim, new FlagPresetData(mapEntry.getValue(), defaultGroup, this.tabType));
                            }));
                            continue;
                        }

                        // With an icon, the item takes the icon's material, lore, quantity and
                        // glow. Both branches open the same group menu.
                        final ItemStack stack = playerData.getInventoryGui().getIconMaterial(icon, ItemTypes.STONE);
                        GUI_FLAG_PRESET.addItem(ItemBuilder.from(stack)
                            .lore(icon.getLore())
                            .name(title)
                            .amount(icon.getQuantity())
                            .glow(icon.isEnchanted())
                            .asGuiItem(event -> {
                                loadFlagGroupMenu(src, claim, new FlagPresetData(mapEntry.getValue(), defaultGroup, this.tabType));
                            }));
                    }
                }
            }

            Sponge.server().scheduler().submit(Task.builder().plugin(GDBootstrap.getInstance().pluginContainer).execute(() -> {
                GUI_FLAG_PRESET.open(player);
            }).build());
        });
    }

    /**
     * Builds the group menu for one preset. It lists each enabled group the player may use, sorted
     * by key, and each group opens the trust tab menu. The menu is built on the calling thread,
     * and only open() is scheduled.
     */
    public void loadFlagGroupMenu(GDPermissionUser src, GDClaim claim, FlagPresetData flagPresetData) {
        final ServerPlayer player = src.getOnlinePlayer();
        final GDPlayerData playerData = src.getInternalPlayerData();
        this.GUI_FLAG_GROUP = Gui.gui()
                .title(MessageCache.getInstance().INVENTORY_UI_SELECT_FLAG_GROUP)
                .rows(2)
                .disableAllInteractions()
                .create();
        this.GUI_FLAG_GROUP.setDefaultClickAction(event -> InventoryGui.processDefaultClickAction(event));
        this.GUI_FLAG_GROUP.setOpenGuiAction(event -> {
            src.getInternalPlayerData().getInventoryGui().handleGuiOpenEvent(player, this.GUI_FLAG_GROUP, "flag_group");
        });
        this.GUI_FLAG_GROUP.setCloseGuiAction(event -> {
            src.getInternalPlayerData().getInventoryGui().handleGuiCloseEvent(player, this.GUI_FLAG_GROUP);
        });

        final PresetConfig flagPresetConfig = flagPresetData.config;
        final Map<String, DefinitionGroupCategory> flagGroups = flagPresetConfig.getData().getGroups();
        // Language data for the preset, looked up by preset name. It supplies each group's
        // translated name and description.
        final PresetDescriptionConfig presetDescriptionConfig = BaseStorage.PRESET_LANG.get(flagPresetData.config.getName());
        // The TreeMap orders the items by group key, whatever order the groups have in the config.
        final Map<String, Component> groups = new TreeMap<>();
        for (Map.Entry<String, DefinitionGroupCategory> flagGroupEntry : flagGroups.entrySet()) {
            final DefinitionGroupCategory flagGroupCat = flagGroupEntry.getValue();
            if (!flagGroupCat.isEnabled()) {
                continue;
            }
            final String groupName = flagGroupEntry.getKey();
            // Admin groups are checked against the admin prefix. For example, a user group
            // "blocks" in preset "main" needs ralrolix.user.definition.flag.main.blocks. A player
            // who can ignore the claim sees every enabled group.
            final boolean isAdminGroup = flagPresetConfig.getData().getGroups().get(groupName).isAdminGroup();
            final String permission = isAdminGroup ? "ralrolix.admin.definition.flag" : "ralrolix.user.definition.flag";
            if (player.hasPermission(permission + "." + flagPresetConfig.getName() + "." + groupName)
                    || src.getInternalPlayerData().canIgnoreClaim(claim)) {
                // The group description is kept as the value and later becomes the item's lore.
                groups.put(groupName, presetDescriptionConfig.getData().getGroupDescription(groupName));
            }
        }
        // Second pass in sorted order. The title uses the translated group name, and the icon
        // comes from the group's config entry.
        for (Map.Entry<String, Component> mapEntry : groups.entrySet()) {
            final String group = mapEntry.getKey();
            final String translatedGroup = presetDescriptionConfig.getData().getGroupName(mapEntry.getKey());
            final DefinitionGroupCategory groupCat = flagGroups.get(group);
            final Component title = Component.text(translatedGroup).color(NamedTextColor.LIGHT_PURPLE);
            final Component lore = mapEntry.getValue();
            final Icon icon = groupCat.getIcon();
            // A group without an icon gets a stone item but keeps its lore and its click action.
            if (icon == null) {
                GUI_FLAG_GROUP.addItem(ItemBuilder.from(ItemTypes.STONE)
                        .lore(lore)
                        .name(title)
                        .asGuiItem(event -> {
                            loadFlagGroupTypeMenu(src, claim, flagPresetData, group);
                }));
                continue;
            }

            final ItemStack material = playerData.getInventoryGui().getIconMaterial(icon, ItemTypes.STONE);
            GUI_FLAG_GROUP.addItem(ItemBuilder.from(material)
                .lore(lore)
                .name(title)
                .asGuiItem(event -> {
                    loadFlagGroupTypeMenu(src, claim, flagPresetData, group);
                }));
        }
        // Back button at row 2, column 1, as in the preset menu.
        Icon icon = playerData.getInventoryGui().getBackIcon();
        ItemStack material = playerData.getInventoryGui().getIconMaterial(icon, ItemTypes.STONE);
        this.GUI_FLAG_GROUP.setItem(2, 1, ItemBuilder.from(material)
                .name(icon.getTitle())
                .flags(((GDIcon) icon).getItemFlags())
                .lore(icon.getLore())
                .glow(icon.isEnchanted())
                .asGuiItem(event -> {
            playerData.getInventoryGui().prevMenu(player, this.GUI_FLAG_GROUP);
        }));

        Sponge.server().scheduler().submit(Task.builder().plugin(GDBootstrap.getInstance().pluginContainer).execute(() -> {
            this.GUI_FLAG_GROUP.open(player);
        }).build());
    }

    /**
     * Builds the tab menu for one group. Six buttons take the first free slots in a fixed order:
     * public, owner, accessor, container, builder, manager. Each button sets tabType and then
     * loads the definition list.
     */
    public void loadFlagGroupTypeMenu(GDPermissionUser src, GDClaim claim, FlagPresetData flagPresetData, String flagGroup) {
        final ServerPlayer player = src.getOnlinePlayer();
        final GDPlayerData playerData = src.getInternalPlayerData();
        this.GUI_FLAG_GROUP_TYPE = Gui.gui()
                .title(MessageCache.getInstance().INVENTORY_UI_SELECT_FLAG_GROUP)
                .rows(2)
                .disableAllInteractions()
                .create();
        // Icons come from the "flag" icon map and are looked up by the keys "public", "owner",
        // "accessor", "container", "builder" and "manager".
        final Map<String, Icon> iconMap = playerData.getInventoryGui().getConfig().getIconMap("flag");
        this.GUI_FLAG_GROUP_TYPE.setDefaultClickAction(event -> InventoryGui.processDefaultClickAction(event));
        this.GUI_FLAG_GROUP_TYPE.setOpenGuiAction(event -> {
            src.getInternalPlayerData().getInventoryGui().handleGuiOpenEvent(player, this.GUI_FLAG_GROUP_TYPE, "flag_group_type");
        });
        this.GUI_FLAG_GROUP_TYPE.setCloseGuiAction(event -> {
            src.getInternalPlayerData().getInventoryGui().handleGuiCloseEvent(player, this.GUI_FLAG_GROUP_TYPE);
        });

        Icon icon = iconMap.get("public");
        ItemStack material = playerData.getInventoryGui().getIconMaterial(icon, ItemTypes.STONE);
        this.GUI_FLAG_GROUP_TYPE.addItem(ItemBuilder.from(material)
            .lore(icon.getLore())
            .name(icon.getTitle())
            .flags(((GDIcon) icon).getItemFlags())
            .glow(icon.isEnchanted())
            .amount(icon.getQuantity())
            .asGuiItem(event -> {
                // tabType is set before the load on purpose, because the filtering and every value
                // lookup in loadFlagDefinitionMenu read it.
                this.tabType = TabType.PUBLIC;
                this.loadFlagDefinitionMenu(src, claim, flagPresetData, flagGroup);
            }));

        icon = iconMap.get("owner");
        material = playerData.getInventoryGui().getIconMaterial(icon, ItemTypes.STONE);
        this.GUI_FLAG_GROUP_TYPE.addItem(ItemBuilder.from(material)
            .lore(icon.getLore())
            .name(icon.getTitle())
            .flags(((GDIcon) icon).getItemFlags())
            .glow(icon.isEnchanted())
            .amount(icon.getQuantity())
            .asGuiItem(event -> {
                // The owner tab lists only definitions with owner mode. Its first lookup reads
                // user-persistent data from the claim owner's holder.
                this.tabType = TabType.OWNER;
                this.loadFlagDefinitionMenu(src, claim, flagPresetData, flagGroup);
            }));

        icon = iconMap.get("accessor");
        material = playerData.getInventoryGui().getIconMaterial(icon, ItemTypes.STONE);
        this.GUI_FLAG_GROUP_TYPE.addItem(ItemBuilder.from(material)
            .lore(icon.getLore())
            .name(icon.getTitle())
            .flags(((GDIcon) icon).getItemFlags())
            .glow(icon.isEnchanted())
            .amount(icon.getQuantity())
            .asGuiItem(event -> {
                // This tab and the three trust tabs after it resolve values through trust
                // overrides and, failing that, through the trust level comparison in
                // getActiveDefinitionResult.
                this.tabType = TabType.ACCESSOR;
                this.loadFlagDefinitionMenu(src, claim, flagPresetData, flagGroup);
            }));

        icon = iconMap.get("container");
        material = playerData.getInventoryGui().getIconMaterial(icon, ItemTypes.STONE);
        this.GUI_FLAG_GROUP_TYPE.addItem(ItemBuilder.from(material)
            .lore(icon.getLore())
            .name(icon.getTitle())
            .flags(((GDIcon) icon).getItemFlags())
            .glow(icon.isEnchanted())
            .amount(icon.getQuantity())
            .asGuiItem(event -> {
                this.tabType = TabType.CONTAINER;
                this.loadFlagDefinitionMenu(src, claim, flagPresetData, flagGroup);
            }));

        icon = iconMap.get("builder");
        material = playerData.getInventoryGui().getIconMaterial(icon, ItemTypes.STONE);
        this.GUI_FLAG_GROUP_TYPE.addItem(ItemBuilder.from(material)
            .lore(icon.getLore())
            .name(icon.getTitle())
            .flags(((GDIcon) icon).getItemFlags())
            .glow(icon.isEnchanted())
            .amount(icon.getQuantity())
            .asGuiItem(event -> {
                this.tabType = TabType.BUILDER;
                this.loadFlagDefinitionMenu(src, claim, flagPresetData, flagGroup);
            }));

        icon = iconMap.get("manager");
        material = playerData.getInventoryGui().getIconMaterial(icon, ItemTypes.STONE);
        this.GUI_FLAG_GROUP_TYPE.addItem(ItemBuilder.from(material)
            .lore(icon.getLore())
            .name(icon.getTitle())
            .flags(((GDIcon) icon).getItemFlags())
            .glow(icon.isEnchanted())
            .amount(icon.getQuantity())
            .asGuiItem(event -> {
                // The manager tab is the only tab whose fallback returns TRUE for definitions that
                // require manager trust.
                this.tabType = TabType.MANAGER;
                this.loadFlagDefinitionMenu(src, claim, flagPresetData, flagGroup);
            }));

        // Back button at row 2, column 1.
        icon = playerData.getInventoryGui().getBackIcon();
        material = playerData.getInventoryGui().getIconMaterial(icon, ItemTypes.STONE);
        this.GUI_FLAG_GROUP_TYPE.setItem(2, 1, ItemBuilder.from(material)
                .name(icon.getTitle())
                .flags(((GDIcon) icon).getItemFlags())
                .lore(icon.getLore())
                .glow(icon.isEnchanted())
                .asGuiItem(event -> {
            playerData.getInventoryGui().prevMenu(player, this.GUI_FLAG_GROUP_TYPE);
        }));

        Sponge.server().scheduler().submit(Task.builder().plugin(GDBootstrap.getInstance().pluginContainer).execute(() -> {
            this.GUI_FLAG_GROUP_TYPE.open(player);
        }).build());
    }

    /**
     * Builds a paginated definition list for one group under the current tab and restores the page
     * the player was last on. Rows 1 and 2 hold items. Row 3 holds the back button at column 1,
     * previous at 4, the page indicator at 5 and next at 6.
     */
    protected void loadFlagDefinitionMenu(GDPermissionUser src, GDClaim claim, FlagPresetData flagPresetData, String flagGroup) {
        // On the first call there is no menu yet, so lastActivePage keeps its value. The saved
        // page is not tied to a group or tab, so switching group also reopens at that page number.
        if (this.GUI_FLAG_DEFINITION != null) {
            this.lastActivePage = this.GUI_FLAG_DEFINITION.getCurrentPageNum();
        }
        final ServerPlayer player = src.getOnlinePlayer();

        // Capitalises the first character of the group for the title, for example "blocks" becomes
        // "Blocks". An empty group name would make substring(0, 1) throw.
        Component menuTitle = RalroLixPlugin.getInstance().messageData.getMessage("inventory-ui-group-flag-definitions",
                ImmutableMap.of("group", flagGroup.substring(0, 1).toUpperCase() + flagGroup.substring(1)));
        // With a page size of 18, the items fill the first two of the three rows.
        this.GUI_FLAG_DEFINITION = Gui.paginated()
                .title(menuTitle)
                .rows(3)
                .pageSize(18)
                .create();
        this.GUI_FLAG_DEFINITION.setDefaultClickAction(event -> InventoryGui.processDefaultClickAction(event));
        this.GUI_FLAG_DEFINITION.setOpenGuiAction(event -> {
            src.getInternalPlayerData().getInventoryGui().handleGuiOpenEvent(player, this.GUI_FLAG_DEFINITION, "flag_definition");
        });
        this.GUI_FLAG_DEFINITION.setCloseGuiAction(event -> {
            src.getInternalPlayerData().getInventoryGui().handleGuiCloseEvent(player, this.GUI_FLAG_DEFINITION);
        });

        final GDPlayerData playerData = src.getInternalPlayerData();
        // Page indicator item. Its stack amount shows the page number, and PAPER is passed to
        // getIconMaterial here instead of STONE.
        Icon pageIcon = playerData.getInventoryGui().getCurrentPageIcon();
        ItemStack pageMaterial = playerData.getInventoryGui().getIconMaterial(pageIcon, ItemTypes.PAPER);
        GuiItem pageItem = ItemBuilder.from(pageMaterial)
                .name(pageIcon.getTitle())
                .flags(((GDIcon) pageIcon).getItemFlags())
                .lore(pageIcon.getLore())
                .glow(pageIcon.isEnchanted())
                .amount(this.GUI_FLAG_DEFINITION.getCurrentPageNum())
                .asGuiItem();
        
        // Definition values are resolved off the server thread because every definition runs
        // several permission lookups. Only the final open() is passed back to the server
        // scheduler. The work queued here acts on the menu built above, even once a quicker rebuild
        // has put another one in the field.
        final PaginatedGui GUI_FLAG_DEFINITION = this.GUI_FLAG_DEFINITION;
        RalroLixPlugin.getInstance().executor.execute(() -> {
            final PresetConfig flagPresetConfig = flagPresetData.config;
            final Map<String, DefinitionGroupCategory> flagGroups = flagPresetConfig.getData().getGroups();
            final DefinitionGroupCategory flagGroupCat = flagGroups.get(flagGroup);
            // If the group is missing or has no definitions, the player gets a message and no menu
            // is opened.
            if (flagGroupCat == null || flagGroupCat.getFlagDefinitions().isEmpty()) {
                RalroLixPlugin.sendMessage(player, MESSAGE_DATA.getMessage("flag-ui-definitions-not-found", ImmutableMap.of(
                        "group", flagGroup)));
                return;
            }

            // Definitions are read from a copy of the group's map and re-keyed by name in a
            // TreeMap, so the items appear sorted by definition name.
            Map<String, GDFlagDefinition> definitions = new HashMap<>(flagGroupCat.getFlagDefinitions());
            final Map<String, GDFlagDefinition> sortedFlagMap = new TreeMap<>();
            for (GDFlagDefinition customFlag : definitions.values()) {
                // Skips disabled definitions and any that belong to another preset. The preset
                // name is compared without regard to case.
                if (!customFlag.isEnabled() || !customFlag.getPresetName().equalsIgnoreCase(flagPresetConfig.getName())) {
                    continue;
                }
                
                // The owner tab also hides any definition that contains an enter or exit claim
                // flag, the command execute flag, or a teleport from or to flag.
                if (this.tabType == TabType.OWNER) {
                    if (!customFlag.hasOwnerMode()) {
                        continue;
                    }
                    boolean ignoreOwnerFlag = false;
                    for (Flag flag : customFlag.getFlags()) {
                        if (flag == Flags.ENTER_CLAIM || flag == Flags.EXIT_CLAIM 
                                || flag == Flags.COMMAND_EXECUTE || flag == Flags.ENTITY_TELEPORT_FROM
                                || flag == Flags.ENTITY_TELEPORT_TO) {
                            ignoreOwnerFlag = true;
                            break;
                        }
                    }
                    if (ignoreOwnerFlag) {
                        continue;
                    }
                }

                // A player who ignores claims sees everything. Others need the admin or user node
                // built from the preset, the lower-cased group and the lower-cased definition
                // name. For example, a user definition "Break" in group "Blocks" of preset "main"
                // needs ralrolix.user.definition.flag.main.blocks.break.
                if ((customFlag.isAdmin() && !playerData.ignoreClaims
                        && !player.hasPermission("ralrolix.admin.definition.flag." + customFlag.getPresetName() + "." + flagGroup.toLowerCase() + "." + customFlag.getName().toLowerCase()))
                        || (!customFlag.isAdmin() && !playerData.ignoreClaims
                                && !player.hasPermission("ralrolix.user.definition.flag." + customFlag.getPresetName() + "." + flagGroup.toLowerCase() + "." + customFlag.getName().toLowerCase()))) {
                    continue;
                }
                sortedFlagMap.put(customFlag.getName(), customFlag);
            }

            for (GDFlagDefinition customFlag : sortedFlagMap.values()) {
                // Resolves the definition's status line, its hover text, and the click consumer
                // that flips it.
                InventoryFlagData flagData = getCustomClickableText(src, claim, customFlag, flagPresetData, flagGroup);
                Component title = Component.text(customFlag.getTranslatedName()).color(NamedTextColor.GOLD).decoration(TextDecoration.ITALIC, false);
                Component lore = customFlag.getDescription();
                final Icon icon = customFlag.getIcon();
                // A definition without an icon gets a stone item with the raw description as lore
                // and no status line. Both kinds of item cancel the click and pass the player to
                // the consumer.
                if (icon == null) {
                    GUI_FLAG_DEFINITION.addItem(ItemBuilder.from(ItemTypes.STONE)
                            .lore(lore)
                            .name(title)
                            .asGuiItem(event -> {
                                event.setCancelled(true);
                                flagData.getConsumer().accept(player);
                    }));
                    continue;
                }

                final ItemStack material = playerData.getInventoryGui().getIconMaterial(icon, ItemTypes.STONE);
                // The description is turned into legacy text, its '&' codes are translated, and it
                // is wrapped at 30 characters. Each wrapped line becomes its own lore line with
                // italics switched off.
                String legacyMessage = LegacyHexSerializer.serialize(customFlag.getDescription());
                List<String> descriptions = Arrays.asList(ChatPaginator.wordWrap(ChatColor.translateAlternateColorCodes('&', legacyMessage), 30));
                List<Component> descriptionComponents = new ArrayList<>();
                for (String desc : descriptions) {
                    descriptionComponents.add(Component.text(desc).decoration(TextDecoration.ITALIC, false));
                }
                // Lore order is the status value first, then the wrapped description, then the
                // hover component, all as built by getCustomClickableText.
                List<Component> components = new ArrayList<>();
                components.add(flagData.getValue());
                components.addAll(descriptionComponents);
                components.add(flagData.getLore());
                GUI_FLAG_DEFINITION.addItem(ItemBuilder.from(material)
                    .lore(components)
                    .name(title)
                    .glow(icon.isEnchanted())
                    .amount(icon.getQuantity())
                    .asGuiItem(event -> {
                        event.setCancelled(true);
                        flagData.getConsumer().accept(player);
                }));
            }

            // Back button at row 3, column 1. The handler refers to the local menu copy, not the
            // field.
            Icon icon = playerData.getInventoryGui().getBackIcon();
            ItemStack material = playerData.getInventoryGui().getIconMaterial(icon, ItemTypes.STONE);
            GUI_FLAG_DEFINITION.setItem(3, 1, ItemBuilder.from(material)
                    .name(icon.getTitle())
                    .flags(((GDIcon) icon).getItemFlags())
                    .lore(icon.getLore())
                    .glow(icon.isEnchanted())
                    .asGuiItem(event -> {
                playerData.getInventoryGui().prevMenu(player, GUI_FLAG_DEFINITION);
            }));
            icon = playerData.getInventoryGui().getPrevIcon();
            material = playerData.getInventoryGui().getIconMaterial(icon, ItemTypes.ARROW);
            // Previous button at row 3, column 4. It sets the indicator to the previous page
            // number before moving, then update() redraws the menu.
            GUI_FLAG_DEFINITION.setItem(3, 4, ItemBuilder.from(material)
                .name(icon.getTitle())
                .flags(((GDIcon) icon).getItemFlags())
                .lore(icon.getLore())
                .glow(icon.isEnchanted())
                .asGuiItem(event -> {
                    pageItem.getItemStack().setQuantity(GUI_FLAG_DEFINITION.getPrevPageNum());
                    GUI_FLAG_DEFINITION.previous();
                    GUI_FLAG_DEFINITION.update();
            }));
            // One page item is shared with both arrow handlers, which change its stack in place.
            GUI_FLAG_DEFINITION.setItem(3, 5, pageItem);

            icon = playerData.getInventoryGui().getNextIcon();
            material = playerData.getInventoryGui().getIconMaterial(icon, ItemTypes.ARROW);
            // Next button at row 3, column 6, the mirror of the previous button.
            GUI_FLAG_DEFINITION.setItem(3, 6, ItemBuilder.from(material)
                .name(icon.getTitle())
                .flags(((GDIcon) icon).getItemFlags())
                .lore(icon.getLore())
                .glow(icon.isEnchanted())
                .asGuiItem(event -> {
                    pageItem.getItemStack().setQuantity(GUI_FLAG_DEFINITION.getNextPageNum());
                    GUI_FLAG_DEFINITION.next();
                    GUI_FLAG_DEFINITION.update();
            }));

            // Opens the menu, then calls next() once for each page beyond the first. For example,
            // a saved page of 3 gives two next() calls: the indicator ends at 3 and lastActivePage
            // ends at 1.
            Sponge.server().scheduler().submit(Task.builder().plugin(GDBootstrap.getInstance().pluginContainer).execute(() -> {
                GUI_FLAG_DEFINITION.open(player);
                while (this.lastActivePage > 1) {
                    this.lastActivePage--;
                    GUI_FLAG_DEFINITION.next();
                    pageItem.getItemStack().setQuantity(GUI_FLAG_DEFINITION.getCurrentPageNum());
                    GUI_FLAG_DEFINITION.update();
                }
            }).build());
        });
    }

    /**
     * Builds the clickable data for one definition. Editing is allowed to players who can ignore
     * the claim, or who rent it or pass allowEdit, and who also hold the group's flag node. It is
     * lost if any value comes from a parent claim. Values from every FlagData are merged into one
     * status, or shown as partial when they differ.
     */
    @SuppressWarnings("unchecked")
    private InventoryFlagData getCustomClickableText(GDPermissionUser src, GDClaim claim, GDFlagDefinition customFlag, FlagPresetData flagPresetData, String flagGroup) {
        TextComponent.Builder hoverBuilder = Component.text();
        final ServerPlayer player = src.getOnlinePlayer();
        final boolean canIgnoreClaim = src.getInternalPlayerData().canIgnoreClaim(claim);
        boolean hasEditPermission = true;
        Component denyReason = null;
        // isRenter is true only when the claim has a rented claim and that claim's economy data
        // lists this user as renting.
        final GDClaim rentedClaim = (GDClaim) claim.getRentedClaim();
        final boolean isRenter = rentedClaim != null && rentedClaim.getEconomyData().isUserRenting(src);
        if (!canIgnoreClaim && !isRenter) {
            // allowEdit returns a reason when editing is denied. The reason is kept so it can be
            // shown at the end of the hover text.
            denyReason = claim.allowEdit(player);
            if (denyReason != null) {
                hasEditPermission = false;
            }
        }

        final boolean isAdminGroup = flagPresetData.config.getData().getGroups().get(flagGroup).isAdminGroup();
        // The admin group prefix comes first, then the rent prefix for renters, then the user
        // prefix. For example, a renter in a non-admin group is checked against
        // ralrolix.user.rent.flag.<preset>.<group>.<name>.
        final String permission = isAdminGroup ? "ralrolix.admin.definition.flag" : isRenter ? "ralrolix.user.rent.flag" : "ralrolix.user.definition.flag";
        if (!canIgnoreClaim && !player.hasPermission(permission + "." + flagPresetData.config.getName() + "." + flagGroup + "." + customFlag.getName())) {
            // The missing-permission notice is placed at the top of the hover text.
            hoverBuilder.append(MessageCache.getInstance().PERMISSION_FLAG_USE).append(Component.newline());
            hasEditPermission = false;
        }

        List<GDActiveFlagData> definitionResults = new ArrayList<>();
        UUID parentInheritUniqueId = null;
        Component parentInheritFriendlyType = null;
        // One resolved value per FlagData. If more than one comes from a parent, the last one sets
        // the parent named in the hover.
        for (FlagData flagData : customFlag.getFlagData()) {
            GDActiveFlagData activeData = getActiveDefinitionResult(src, claim, customFlag, flagData);
            definitionResults.add(activeData);
            if (activeData.getType() == Type.OWNER_OVERRIDE_PARENT_INHERIT || activeData.getType() == Type.CLAIM_PARENT_INHERIT) {
                hasEditPermission = false;
                parentInheritUniqueId = activeData.getInheritParentUniqueId();
                parentInheritFriendlyType = activeData.getInheritParentFriendlyType();
            }
        }

        // properResult stays true only if every value equals the first one. For example, TRUE,
        // TRUE, FALSE stops at the third and is shown as partial. With no FlagData at all,
        // defaultResult stays null and the status reads as undefined.
        boolean properResult = true;
        Tristate defaultResult = null;
        for (GDActiveFlagData definitionFlagData : definitionResults) {
            final Tristate result = definitionFlagData.getValue();
            if (defaultResult == null) {
                defaultResult = result;
                continue;
            }
            if (defaultResult != result) {
                properResult = false;
                break;
            }
        }

        final TextComponent.Builder valueBuilder = Component.text();
        if (!properResult) {
            // Conflicting data found
            if (hasEditPermission) {
                hoverBuilder.append(MessageCache.getInstance().UI_CONFLICT_DATA).append(TextHelper.SEPARATOR).append(Component.newline());
                for (GDActiveFlagData definitionFlagData : definitionResults) {
                    hoverBuilder.append(definitionFlagData.getComponent(flagGroup)).append(Component.newline());
                }
            }

            valueBuilder.append(MessageCache.getInstance().FLAG_UI_HOVER_PARTIAL);
            // Clearing the merged value makes the hover offer allow and makes the click write
            // TRUE.
            defaultResult = null;
        } else {
            // TRUE is shown in green, FALSE in red, and undefined in gray.
            TextColor valueColor = NamedTextColor.GRAY;
            if (defaultResult == Tristate.TRUE) {
                valueColor = NamedTextColor.GREEN;
            } else if (defaultResult == Tristate.FALSE) {
                valueColor = NamedTextColor.RED;
            }

            if (defaultResult == Tristate.TRUE) {
                valueBuilder.append(MessageCache.getInstance().PERMISSION_TRUE.color(valueColor).decoration(TextDecoration.ITALIC, false));
            } else if (defaultResult == Tristate.FALSE) {
                valueBuilder.append(MessageCache.getInstance().PERMISSION_FALSE.color(valueColor).decoration(TextDecoration.ITALIC, false));
            } else {
                valueBuilder.append(MessageCache.getInstance().PERMISSION_UNDEFINED.color(valueColor).decoration(TextDecoration.ITALIC, false));
            }
        }
        // The hover announces what a click will do, matching the toggle in
        // createCustomFlagConsumer: TRUE offers deny, and anything else offers allow.
        if (defaultResult == Tristate.TRUE) {
            hoverBuilder.append(MessageCache.getInstance().FLAG_UI_CLICK_DENY.color(NamedTextColor.RED));
        } else {
            hoverBuilder.append(MessageCache.getInstance().FLAG_UI_CLICK_ALLOW.color(NamedTextColor.GREEN));
        }
        // A parent-inheritance notice takes the place of the deny reason when both apply.
        if (parentInheritUniqueId != null) {
            hoverBuilder.append(MESSAGE_DATA.getMessage("flag-ui-inherit-parent", ImmutableMap.of("name", parentInheritFriendlyType)));
        } else if (denyReason != null) {
            hoverBuilder.append(denyReason);
        }
        Component hover = hoverBuilder.build();

        final TextComponent.Builder textBuilder = Component.text()
                .append(MessageCache.getInstance().LABEL_STATUS.color(NamedTextColor.GRAY).decoration(TextDecoration.ITALIC, false))
                .append(Component.text(": ").color(NamedTextColor.GRAY).decoration(TextDecoration.ITALIC, false))
                .append(valueBuilder.build());

        // Only editable definitions get a real consumer. The current merged value is passed in, so
        // the click writes its opposite.
        return new InventoryFlagData(textBuilder.build(), hover,
                hasEditPermission ? createCustomFlagConsumer(src, claim, customFlag, defaultResult, flagPresetData, flagGroup) : DUMMY_CONSUMER);
    }

    /**
     * Resolves one FlagData for the current tab and returns at the first result that is not
     * UNDEFINED. The order is: the owner holder value, override values (persistent, then
     * transient), the owner-tab grant, parents, the claim's own value, then defaults for the
     * public and advanced tabs or trust rules for the other tabs. The returned Type records which
     * stage answered.
     */
    public GDActiveFlagData getActiveDefinitionResult(GDPermissionUser src, GDClaim claim, GDFlagDefinition flagDefinition, FlagData flagData) {
        // Definition and data contexts are merged, and any context whose key starts with gd_claim
        // is dropped, so the claim-specific lookups use this claim's context.
        final Set<Context> contexts = new HashSet<>(flagData.getContexts());
        contexts.addAll(flagDefinition.getContexts());
        final Iterator<Context> iterator = contexts.iterator();
        final Context claimContext = claim.getPermissionContext();
        while (iterator.hasNext()) {
            Context context = iterator.next();
            if (context.getKey().startsWith("gd_claim")) {
                iterator.remove();
            }
        }
        // filteredContexts is the stripped base that each later stage starts from again.
        final Set<Context> filteredContexts = new HashSet<>(contexts);
        final GDPlayerData playerData = src.getInternalPlayerData();
        final GDPermissionHolder permissionHolder = (GDPermissionHolder) flagDefinition.getSubject();
        // The first lookup uses only the data contexts plus the claim context, against the holder
        // from getClaimOwner. The owner tab reads user-persistent data, and the other tabs read
        // persistent data.
        Set<Context> permissionContexts = new HashSet<>();
        permissionContexts.addAll(flagData.getContexts());
        permissionContexts.add(claim.getPermissionContext());
        Tristate result = PermissionUtil.getInstance().getPermissionValue(claim, 
                getClaimOwner(claim, src, (GDPermissionHolder) flagDefinition.getSubject()), flagData.getFlag().getPermission(), permissionContexts, this.tabType == TabType.OWNER ? PermissionDataType.USER_PERSISTENT : PermissionDataType.PERSISTENT);
        if (result != Tristate.UNDEFINED) {
            return new GDActiveFlagData(flagDefinition, flagData, result, new HashSet<>(), Type.OWNER_OVERRIDE);
        }
    
        // Claim Override
        // --------------
        permissionContexts = new HashSet<>(filteredContexts);
        // Override contexts: the global override, the user override (not in wilderness), the
        // world, and the claim's override type.
        permissionContexts.add(ClaimContexts.GLOBAL_OVERRIDE_CONTEXT);
        if (!claim.isWilderness()) {
            permissionContexts.add(ClaimContexts.USER_OVERRIDE_CONTEXT);
        }
        permissionContexts.add(claim.getWorldContext());
        permissionContexts.add(claim.getOverrideTypeContext());
        permissionContexts.addAll(flagData.getContexts());
        result = PermissionUtil.getInstance().getPermissionValue(claim, permissionHolder, 
                flagData.getFlag().getPermission(), permissionContexts, PermissionDataType.PERSISTENT);
        if (result != Tristate.UNDEFINED) {
            return new GDActiveFlagData(flagDefinition, flagData, result, permissionContexts, Type.OVERRIDE);
        }

        // The same override contexts are checked again in transient data.
        result = PermissionUtil.getInstance().getPermissionValue(claim, permissionHolder, flagData.getFlag().getPermission(), permissionContexts, PermissionDataType.TRANSIENT);
        if (result != Tristate.UNDEFINED) {
            return new GDActiveFlagData(flagDefinition, flagData, result, permissionContexts, Type.OVERRIDE);
        }

        // On the owner tab, a player who can administer this kind of claim is shown TRUE: admin
        // claims need the admin delete node, wilderness needs the wilderness node, and other
        // claims need the player to own them. Ignoring claims is enough in every case.
        if (this.tabType == TabType.OWNER) {
            if (claim.isAdminClaim()) {
                if (playerData.ignoreClaims || src.getOnlinePlayer().hasPermission("ralrolix.admin.claim.command.delete.admin")) {
                    return new GDActiveFlagData(flagDefinition, flagData, Tristate.TRUE, permissionContexts, Type.OWNER);
                }
            } else if (claim.isWilderness()) {
                if (playerData.ignoreClaims || src.getOnlinePlayer().hasPermission("ralrolix.admin.claim.wilderness")) {
                    return new GDActiveFlagData(flagDefinition, flagData, Tristate.TRUE, permissionContexts, Type.OWNER);
                }
            } else {
                if (playerData.ignoreClaims || src.getUniqueId().equals(claim.getOwnerUniqueId())) {
                    return new GDActiveFlagData(flagDefinition, flagData, Tristate.TRUE, permissionContexts, Type.OWNER);
                }
            }
        }

        List<Claim> inheritParents = claim.getInheritedParents();
        permissionContexts = new HashSet<>(filteredContexts);
        permissionContexts.addAll(flagData.getContexts());
        // Each parent is looked up with its own context alone, which is removed again before the
        // next one.
        for (Claim parentClaim : inheritParents) {
            final GDClaim parent = (GDClaim) parentClaim;
            permissionContexts.add(parent.getContext());
            result = PermissionUtil.getInstance().getPermissionValue(claim, permissionHolder, flagData.getFlag().getPermission(), permissionContexts, PermissionDataType.PERSISTENT);
            if (result != Tristate.UNDEFINED) {
                // A parent value locks editing of the definition in getCustomClickableText, which
                // uses the parent id and name returned here.
                return new GDActiveFlagData(flagDefinition, flagData, result, permissionContexts, parent.getUniqueId(), parent.getFriendlyNameType(), Type.CLAIM_PARENT_INHERIT);
            }
            permissionContexts.remove(parent.getContext());
        }
    
        // Claim specific
        // --------------
        permissionContexts.add(claimContext);
        // The claim context is added to whatever the parent loop left in the set, which is the
        // base set plus the data contexts.
        result = PermissionUtil.getInstance().getPermissionValue(claim, permissionHolder, flagData.getFlag().getPermission(), permissionContexts, PermissionDataType.PERSISTENT);
        if (result != Tristate.UNDEFINED) {
            return new GDActiveFlagData(flagDefinition, flagData, result, permissionContexts, Type.CLAIM);
        }

        // Public and advanced tabs fall back to default values, trust tabs to trust levels
        if (this.tabType == TabType.ADVANCED || this.tabType == TabType.PUBLIC) {
            // The default chain rebuilds the set without the claim context. It tries the claim's
            // default type context first, then the global and user defaults, then transient data.
            permissionContexts = new HashSet<>(filteredContexts);
            permissionContexts.addAll(flagData.getContexts());
            permissionContexts.remove(claimContext);
            permissionContexts.add(claim.getDefaultTypeContext());
            result = PermissionUtil.getInstance().getPermissionValue(claim, permissionHolder, flagData.getFlag().getPermission(), permissionContexts, PermissionDataType.PERSISTENT);
            if (result != Tristate.UNDEFINED) {
                return new GDActiveFlagData(flagDefinition, flagData, result, permissionContexts, Type.DEFAULT);
            }

            // Outside wilderness, the global and user default contexts are queried together.
            // Wilderness uses the global default alone.
            permissionContexts.remove(claim.getDefaultTypeContext());
            if (!claim.isWilderness()) {
                permissionContexts.add(ClaimContexts.GLOBAL_DEFAULT_CONTEXT);
                permissionContexts.add(ClaimContexts.USER_DEFAULT_CONTEXT);
                result = PermissionUtil.getInstance().getPermissionValue(claim, permissionHolder, flagData.getFlag().getPermission(), permissionContexts, PermissionDataType.PERSISTENT);
                if (result != Tristate.UNDEFINED) {
                    return new GDActiveFlagData(flagDefinition, flagData, result, permissionContexts, Type.DEFAULT);
                }
                // Only the user default is removed, so the global default stays in the set for the
                // transient lookup below.
                permissionContexts.remove(ClaimContexts.USER_DEFAULT_CONTEXT);
            } else {
                permissionContexts.add(ClaimContexts.GLOBAL_DEFAULT_CONTEXT);
                result = PermissionUtil.getInstance().getPermissionValue(claim, permissionHolder, flagData.getFlag().getPermission(), permissionContexts, PermissionDataType.PERSISTENT);
                if (result != Tristate.UNDEFINED) {
                    return new GDActiveFlagData(flagDefinition, flagData, result, permissionContexts, Type.DEFAULT);
                }                
            }

            // The transient lookup adds the user default and the default type context back next to
            // the global default.
            if (!claim.isWilderness()) {
                permissionContexts.add(ClaimContexts.USER_DEFAULT_CONTEXT);
                permissionContexts.add(claim.getDefaultTypeContext());
                result = PermissionUtil.getInstance().getPermissionValue(claim, permissionHolder, flagData.getFlag().getPermission(), permissionContexts, PermissionDataType.TRANSIENT);
                if (result != Tristate.UNDEFINED) {
                    return new GDActiveFlagData(flagDefinition, flagData, result, permissionContexts, Type.DEFAULT);
                }
            } else {
                // In wilderness, the transient lookup uses the global default and the default type
                // context.
                permissionContexts.remove(ClaimContexts.USER_DEFAULT_CONTEXT);
                permissionContexts.add(claim.getDefaultTypeContext());
                result = PermissionUtil.getInstance().getPermissionValue(claim, permissionHolder, flagData.getFlag().getPermission(), permissionContexts, PermissionDataType.TRANSIENT);
                if (result != Tristate.UNDEFINED) {
                    return new GDActiveFlagData(flagDefinition, flagData, result, permissionContexts, Type.DEFAULT);
                }
            }
        } else {
            // On the trust tabs, a player who ignores claims is shown TRUE without any lookup.
            if (playerData.ignoreClaims) {
                return new GDActiveFlagData(flagDefinition, flagData, Tristate.TRUE, permissionContexts, GDActiveFlagData.getType(this.tabType));
            }

            // A trust override stored for the tab's trust holder is used before the level
            // comparison.
            result = GDPermissionManager.getInstance().getTrustOverride(claim, getTrustHolder(permissionHolder), playerData, flagData.getFlag().getPermission(), flagDefinition.getRequiredTrust(), new HashSet<>(permissionContexts));
            if (result != Tristate.UNDEFINED) {
                return new GDActiveFlagData(flagDefinition, flagData, result, permissionContexts, GDActiveFlagData.getType(this.tabType));
            }

            // Default to trust level values
            final TrustType trustType = getTrustType(this.tabType);
            // Fallback compares the level the definition needs with the tab's level. For example,
            // on the builder tab a definition that needs container trust is TRUE, but on the
            // accessor tab one that needs builder trust is FALSE. Accessor-level definitions are
            // TRUE on every tab here. The owner tab maps to NONE, so it passes the container and
            // builder checks.
            final TrustType requiredTrust = flagDefinition.getRequiredTrust();
            if (requiredTrust == TrustTypes.ACCESSOR) {
                return new GDActiveFlagData(flagDefinition, flagData, Tristate.TRUE, permissionContexts, GDActiveFlagData.getType(this.tabType));
            }
            if (requiredTrust == TrustTypes.CONTAINER && trustType != TrustTypes.ACCESSOR) {
                return new GDActiveFlagData(flagDefinition, flagData, Tristate.TRUE, permissionContexts, GDActiveFlagData.getType(this.tabType));
            }
            if (requiredTrust == TrustTypes.BUILDER && trustType != TrustTypes.ACCESSOR && trustType != TrustTypes.CONTAINER) {
                return new GDActiveFlagData(flagDefinition, flagData, Tristate.TRUE, permissionContexts, GDActiveFlagData.getType(this.tabType));
            }
            if (requiredTrust == TrustTypes.MANAGER && trustType == TrustTypes.MANAGER) {
                return new GDActiveFlagData(flagDefinition, flagData, Tristate.TRUE, permissionContexts, GDActiveFlagData.getType(this.tabType));
            }
            // Any other required trust, including manager trust on a tab other than manager, ends
            // here as FALSE.
            return new GDActiveFlagData(flagDefinition, flagData, Tristate.FALSE, permissionContexts, GDActiveFlagData.getType(this.tabType));
        }

        // Only the public and advanced tabs can reach this point, and only when no default was
        // found.
        return new GDActiveFlagData(flagDefinition, flagData, Tristate.UNDEFINED, permissionContexts, Type.UNDEFINED);
    }

    /**
     * Returns the click action that flips a definition. The current TRUE becomes FALSE, and
     * anything else becomes TRUE. The write happens asynchronously, and the menu is rebuilt on the
     * server thread once it completes.
     */
    private Consumer<Subject> createCustomFlagConsumer(GDPermissionUser src, GDClaim claim, GDFlagDefinition flagDefinition, 
            Tristate currentValue, FlagPresetData flagPresetData, String currentFlagGroup) {
        final ServerPlayer player = src.getOnlinePlayer();
        return consumer -> {
            // The player is pushed as the cause so the change is attributed to them. The matching
            // pop happens in the scheduled task below, or at once when the change fails.
            GDCauseStackManager.getInstance().pushCause(player);
            Set<Context> definitionContexts = new HashSet<>(flagDefinition.getContexts());
            Iterator<Context> iterator = definitionContexts.iterator();
            while (iterator.hasNext()) {
                Context context = iterator.next();
                if (context.getKey().startsWith("gd_claim")) {
                    iterator.remove();
                }
            }
            // The new value is stored under this claim's context only.
            definitionContexts.add(claim.getPermissionContext());
            Tristate newValue = Tristate.UNDEFINED;
            if (currentValue == Tristate.TRUE) {
                newValue = Tristate.FALSE;
            } else {
                newValue = Tristate.TRUE;
            }

            // The target holder follows the tab. For example, the owner tab on a player claim
            // writes to the owner's subject, and the builder tab on a claim outside any group
            // writes to the builder trust holder. The public tab writes to the definition holder
            // unless the claim belongs to a group.
            PermissionUtil.getInstance().setFlagDefinition(getClaimOwner(claim, src, getTrustHolder(RalroLixPlugin.GD_DEFINITION_HOLDER)), flagDefinition, newValue, 
                    definitionContexts, false).thenAccept(r -> {
                if (!r.successful()) {
                    // ALREADY_EXISTS counts as success, so the menu is still refreshed.
                    if (r.getResultType() != ResultTypes.ALREADY_EXISTS) {
                        GDCauseStackManager.getInstance().popCause();
                        RalroLixPlugin.sendMessage(player, r.getMessage().orElse(MessageCache.getInstance().FLAG_UI_PLUGIN_CANCEL));
                        return;
                    }
                }
                // The reload happens on the server thread. loadFlagDefinitionMenu saves the
                // current page first, so the player returns to the same page.
                Sponge.server().scheduler().submit(Task.builder().plugin(GDBootstrap.getInstance().pluginContainer).execute(() -> {
                    GDCauseStackManager.getInstance().popCause();
                    this.loadFlagDefinitionMenu(src, claim, flagPresetData, currentFlagGroup);
                    // invalidate
                    claim.invalidateAllCache();
                }).build());
            });
        };
    }

    /**
     * Click action for the chat lines in loadMenu. It opens the definition list for a preset's
     * group and changes no value.
     */
    private Consumer<Subject> createCustomFlagConsumer(GDPermissionUser src, GDClaim claim, FlagPresetData flagPresetData, String flagGroup) {
        return consumer -> {
            this.loadFlagDefinitionMenu(src, claim, flagPresetData, flagGroup);
        };
    }

    /**
     * Maps a trust tab to its trust level. Public, owner and any other tab map to NONE.
     */
    private TrustType getTrustType(TabType type) {
        switch (type) {
            case ACCESSOR:
                return TrustTypes.ACCESSOR;
            case BUILDER:
                return TrustTypes.BUILDER;
            case CONTAINER:
                return TrustTypes.CONTAINER;
            case MANAGER:
                return TrustTypes.MANAGER;
            default: 
                return TrustTypes.NONE;
        }
    }

    /**
     * Returns the first group, in the map's iteration order, that the player holds the admin or
     * user node for. Returns null if there is none. A player who can ignore the claim always gets
     * the first group.
     */
    private String getFlagPresetDefaultGroup(PresetConfig flagPresetConfig, GDClaim claim, GDPermissionUser user) {
        for (Map.Entry<String, DefinitionGroupCategory> groupEntry : flagPresetConfig.getData().getGroups().entrySet()) {
            final String permission = groupEntry.getValue().isAdminGroup() ? "ralrolix.admin.definition.flag" : "ralrolix.user.definition.flag";
            if (user.getOnlinePlayer().hasPermission(permission + "." + flagPresetConfig.getName() + "." + groupEntry.getKey())
                    || user.getInternalPlayerData().canIgnoreClaim(claim)) {
                return groupEntry.getKey();
            }
        }

        return null;
    }

    /**
     * Chooses the holder that owner-level values are read from and written to. The owner tab uses
     * the admin user, the world user, or the owner's subject, by claim kind. Other tabs use the
     * claim group holder when the claim is in a group, and the given fallback otherwise.
     */
    private GDPermissionHolder getClaimOwner(Claim claim, GDPermissionUser src, GDPermissionHolder fallbackHolder) {
        if (this.tabType == TabType.OWNER) {
            if (claim.isAdminClaim()) {
                return RalroLixPlugin.ADMIN_USER;
            } else if (claim.isWilderness()) {
                return RalroLixPlugin.WORLD_USER;
            } else {
                return ((GDClaim) claim).getOwnerPlayerData().getSubject();
            }
        }
        if (claim.getClaimGroup() != null) {
            return RalroLixPlugin.GD_CLAIM_GROUP_HOLDER;
        }
        return fallbackHolder;
    }

    /**
     * Maps each trust tab, resident included, to its trust holder. Any other tab keeps the holder
     * that was passed in.
     */
    private GDPermissionHolder getTrustHolder(GDPermissionHolder defaultHolder) {
        if (this.tabType == TabType.ACCESSOR) {
            return RalroLixPlugin.GD_TRUST_ACCESSOR_HOLDER;
        } else if (this.tabType == TabType.BUILDER) {
            return RalroLixPlugin.GD_TRUST_BUILDER_HOLDER;
        } else if (this.tabType == TabType.CONTAINER) {
            return RalroLixPlugin.GD_TRUST_CONTAINER_HOLDER;
        } else if (this.tabType == TabType.MANAGER) {
            return RalroLixPlugin.GD_TRUST_MANAGER_HOLDER;
        } else if (this.tabType == TabType.RESIDENT) {
            return RalroLixPlugin.GD_TRUST_RESIDENT_HOLDER;
        } else {
            return defaultHolder;
        }
    }

    /**
     * Carries the chosen preset through the menu chain. tabType holds the instance field's value
     * at the moment the object was created.
     */
    private class FlagPresetData {
        public PresetConfig config;
        public String lastActiveGroup;
        public TabType tabType;

        public FlagPresetData(PresetConfig flagPresetConfig, String lastActiveGroup, TabType tabType) {
            this.config = flagPresetConfig;
            this.lastActiveGroup = lastActiveGroup;
            this.tabType = tabType;
        }
    }
}
