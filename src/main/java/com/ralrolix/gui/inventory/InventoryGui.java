/*
 * Builds the plugin's inventory menus for claims (main, claim, command help and confirmation) and
 * tracks how a player moves between them. Each load method makes a fresh menu, fills it from the
 * configured icon maps with items whose click handlers open submenus or run "gd" commands, and
 * then schedules the menu to open. Every menu's open action calls handleGuiOpenEvent, which pushes
 * it onto GUI_QUEUE, a back stack with the newest menu first. Back and cancel buttons call
 * prevMenu to pop that stack and reopen the menu underneath. loadMainMenu stores the permission
 * check in result, and the later menus read it to decide which buttons to show.
 */
package com.ralrolix.gui.inventory;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Queues;
import com.ralrolix.GDBootstrap;
import com.ralrolix.GDPlayerData;
import com.ralrolix.RalroLixPlugin;
import com.ralrolix.api.claim.TrustTypes;
import com.ralrolix.api.gui.Icon;
import com.ralrolix.cache.MessageCache;
import com.ralrolix.cache.PermissionHolderCache;
import com.ralrolix.claim.GDClaim;
import com.ralrolix.command.CommandHelper;
import com.ralrolix.command.GDCommandResult;
import com.ralrolix.configuration.MessageConfig;
import com.ralrolix.configuration.category.InventoryGuiCategory;
import com.ralrolix.configuration.type.GlobalConfig;
import com.ralrolix.gui.ChatPaginator;
import com.ralrolix.gui.GDGui;
import com.ralrolix.gui.GDIcon;
import com.ralrolix.internal.util.NMSUtil;
import com.ralrolix.lib.aikar.commands.BaseCommand;
import com.ralrolix.lib.aikar.commands.RegisteredCommand;
import com.ralrolix.lib.aikar.commands.RootCommand;
import com.ralrolix.lib.kyori.adventure.text.Component;
import com.ralrolix.lib.kyori.adventure.text.TextComponent;
import com.ralrolix.lib.kyori.adventure.text.event.ClickEvent;
import com.ralrolix.lib.kyori.adventure.text.event.HoverEvent;
import com.ralrolix.lib.kyori.adventure.text.format.NamedTextColor;
import com.ralrolix.lib.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import com.ralrolix.lib.triumphteam.gui.builder.item.ItemBuilder;
import com.ralrolix.lib.triumphteam.gui.components.util.Legacy;
import com.ralrolix.lib.triumphteam.gui.guis.BaseGui;
import com.ralrolix.lib.triumphteam.gui.guis.Gui;
import com.ralrolix.lib.triumphteam.gui.guis.GuiItem;
import com.ralrolix.lib.triumphteam.gui.guis.PaginatedGui;
import com.ralrolix.permission.GDPermissionUser;
import com.ralrolix.text.TextHelper;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;

import net.md_5.bungee.api.ChatColor;

import org.spongepowered.api.ResourceKey;
import org.spongepowered.api.Sponge;
import org.spongepowered.api.data.Keys;
import org.spongepowered.api.entity.living.player.server.ServerPlayer;
import org.spongepowered.api.event.item.inventory.container.ClickContainerEvent;
import org.spongepowered.api.item.ItemType;
import org.spongepowered.api.item.ItemTypes;
import org.spongepowered.api.item.inventory.ItemStack;
import org.spongepowered.api.item.inventory.transaction.SlotTransaction;
import org.spongepowered.api.registry.DefaultedRegistryReference;
import org.spongepowered.api.scheduler.Task;
import org.spongepowered.api.service.permission.Subject;

public class InventoryGui {

    /**
     * Each menu field holds the most recently built menu of its kind. A load call replaces it, and
     * the click, open and close lambdas of that menu refer back to the field.
     */
    public Gui GUI_MAIN;
    public Gui GUI_MAIN_CLAIM;
    public PaginatedGui GUI_MAIN_COMMAND;
    public Gui GUI_MAIN_OPTION;
    public Gui GUI_MAIN_TRUST;
    public Gui GUI_CONFIRM;

    public Gui GUI_ACTIVE;
    public Gui GUI_PREV;

    /**
     * Submenu builders for claim groups, info, lists, snapshots, players, flags, options and
     * trust. They are created once per instance and reused on every click that opens them.
     */
    public InventoryGuiClaimGroup INVENTORY_GUI_CLAIMGROUP = new InventoryGuiClaimGroup();
    public InventoryGuiClaimInfo INVENTORY_GUI_CLAIMINFO = new InventoryGuiClaimInfo();
    public InventoryGuiClaimList INVENTORY_GUI_CLAIMLIST = new InventoryGuiClaimList();
    public InventoryGuiClaimSnapshot INVENTORY_GUI_CLAIMSNAPSHOT = new InventoryGuiClaimSnapshot();
    public InventoryGuiPlayer INVENTORY_GUI_PLAYER = new InventoryGuiPlayer();
    public InventoryGuiFlag INVENTORY_GUI_FLAG = new InventoryGuiFlag();
    public InventoryGuiOption INVENTORY_GUI_OPTION = new InventoryGuiOption();
    public InventoryGuiTrust INVENTORY_GUI_TRUST = new InventoryGuiTrust();
    /**
     * Raised only while prevMenu reopens an older menu, so the open action fired by that call does
     * not push the menu onto GUI_QUEUE a second time.
     */
    public boolean openingPrevious = false;

    /**
     * Outcome of the ACCESSOR trust check made by the last loadMainMenu call. initMainMenu and
     * loadClaimMenu read it, so loadMainMenu must run first on this instance.
     */
    private GDCommandResult result;
    /**
     * Navigation stack with the most recent menu at the head. handleGuiOpenEvent keeps titles
     * unique, so each menu kind appears at most once.
     */
    public final ArrayDeque<GDGui> GUI_QUEUE = Queues.<GDGui>newArrayDeque();

    /**
     * Entry point for the menu system. Clears the back stack, checks that the sender may use claim
     * commands at the given claim identifier, builds the main menu and schedules it to open.
     * Nothing opens when the check fails without the info.others permission, or when no claim is
     * found.
     */
    public void loadMainMenu(ServerPlayer sender, String identifier, Consumer<Subject> returnConsumer) {
        // Starts a new navigation session, so back buttons never reach menus from an earlier
        // session.
        this.GUI_QUEUE.clear();
        this.result = CommandHelper.canSenderUseClaimCommand(sender, TrustTypes.ACCESSOR, identifier, false);
        final boolean isTrusted = result.successful();
        // A failed trust check is only fatal when the sender also lacks the permission to view
        // other players' claims. With that permission the menu still opens, but the trust-gated
        // buttons are left out.
        if (!isTrusted) {
            if (!sender.hasPermission("ralrolix.user.claim.command.info.others")) {
                if (result.getMessage().isPresent()) {
                    RalroLixPlugin.sendMessage(sender, result.getMessage().get());
                }
                return;
            }
        }
        // The message depends on how the claim was looked up. With no identifier the generic
        // not-found message is sent; with an identifier, that identifier is quoted in gold.
        if (result.getClaim() == null) {
            if (identifier == null) {
                RalroLixPlugin.sendMessage(sender, MessageCache.getInstance().CLAIM_NOT_FOUND);
            } else {
                RalroLixPlugin.sendMessage(sender, MessageConfig.MESSAGE_DATA.getMessage("claim-identifier-not-found", 
                        ImmutableMap.of("identifier",Component.text(identifier).color(NamedTextColor.GOLD))));
            }
            return;
        }
        final GDPermissionUser user = result.getUser();
        final GDPlayerData playerData = user.getInternalPlayerData();
        final ServerPlayer player = result.getPlayerSource();
        final GDClaim claim = result.getClaim();
        // The menu is built for the player taken from the command result, but it is opened for the
        // sender.
        this.initMainMenu(player, claim, playerData);
        // Opening is deferred to a scheduled server task instead of being done inline in the
        // calling code.
        Sponge.server().scheduler().submit(Task.builder().plugin(GDBootstrap.getInstance().pluginContainer).execute(() -> {
            GUI_MAIN.open(sender);
        }).build());
    }

    /**
     * Lays out the two-row main menu. Row 1 holds claim, command, flag, option, player and wiki
     * buttons; row 2 holds back at column 1 and an optional server button at column 9. The flag
     * and option buttons are added only when the stored result succeeded and the player holds the
     * matching permission.
     */
    private void initMainMenu(ServerPlayer player, GDClaim claim, GDPlayerData playerData) {
        final InventoryGuiCategory GUI_CONFIG = RalroLixPlugin.getGuiConfig().getData().inventory;
        final Map<String, Icon> iconMap = GUI_CONFIG.getIconMap("main");
        this.GUI_MAIN = Gui.gui()
                .title(MessageCache.getInstance().TITLE_MAIN_MENU)
                .rows(2)
                .create();
        // The default action cancels clicks on the menu's own slots but lets the player use their
        // own inventory.
        this.GUI_MAIN.setDefaultClickAction(event -> processDefaultClickAction(event));
        // Registers the menu on the back stack under the title "main" each time it opens.
        this.GUI_MAIN.setOpenGuiAction(event -> {
            this.handleGuiOpenEvent(player, this.GUI_MAIN, "main");
        });
        this.GUI_MAIN.setCloseGuiAction(event -> {
            this.handleGuiCloseEvent(player, this.GUI_MAIN);
        });

        // On the main menu, back ends the session: it empties the stack and closes the menu
        // instead of going to a previous menu.
        Icon icon = getBackIcon();
        ItemStack material = getIconMaterial(icon, ItemTypes.STONE);
        this.GUI_MAIN.setItem(2, 1, ItemBuilder.from(material)
                .name(icon.getTitle())
                .flags(((GDIcon) icon).getItemFlags())
                .lore(icon.getLore())
                .glow(icon.isEnchanted())
                .amount(icon.getQuantity())
                .asGuiItem(event -> {
                    event.setCancelled(true);
                    GUI_QUEUE.clear();
                    GUI_MAIN.close(player);
                }));

        icon = iconMap.get("claim");
        material = getIconMaterial(icon, ItemTypes.STONE);
        this.GUI_MAIN.setItem(1, 2, ItemBuilder.from(material)
                .name(icon.getTitle())
                .flags(((GDIcon) icon).getItemFlags())
                .lore(icon.getLore())
                .glow(icon.isEnchanted())
                .amount(icon.getQuantity())
                .asGuiItem(event -> {
                    event.setCancelled(true);
                    this.loadClaimMenu(player, claim, playerData);
                }));

        icon = iconMap.get("command");
        material = getIconMaterial(icon, ItemTypes.STONE);
        this.GUI_MAIN.setItem(1, 3, ItemBuilder.from(material)
                .name(icon.getTitle())
                .flags(((GDIcon) icon).getItemFlags())
                .lore(icon.getLore())
                .glow(icon.isEnchanted())
                .amount(icon.getQuantity())
                .asGuiItem(event -> {
                    event.setCancelled(true);
                    loadCommandMenu(player, claim, playerData);
                }));

        // Admins who failed the trust check but passed the info.others check do not get this
        // button.
        if (this.result.successful() && player.hasPermission("ralrolix.user.claim.command.flag.base")) {
            icon = iconMap.get("flag");
            material = getIconMaterial(icon, ItemTypes.STONE);
            this.GUI_MAIN.setItem(1, 4, ItemBuilder.from(material)
                    .name(icon.getTitle())
                    .flags(((GDIcon) icon).getItemFlags())
                    .lore(icon.getLore())
                    .glow(icon.isEnchanted())
                    .amount(icon.getQuantity())
                    .asGuiItem(event -> {
                        event.setCancelled(true);
                        // The check is repeated at click time because result is a shared field,
                        // and a later loadMainMenu on this instance can replace it while this menu
                        // is still open.
                        if (this.result.successful()) {
                            this.INVENTORY_GUI_FLAG.loadMenu(player, claim);
                        }
                    }));
        }

        if (this.result.successful() && player.hasPermission("ralrolix.admin.claim.command.option.base")) {
            icon = iconMap.get("option");
            material = getIconMaterial(icon, ItemTypes.STONE);
            this.GUI_MAIN.setItem(1, 5, ItemBuilder.from(material)
                    .name(icon.getTitle())
                    .flags(((GDIcon) icon).getItemFlags())
                    .lore(icon.getLore())
                    .glow(icon.isEnchanted())
                    .amount(icon.getQuantity())
                    .asGuiItem(event -> {
                        event.setCancelled(true);
                        if (this.result.successful()) {
                            this.INVENTORY_GUI_OPTION.loadMenu(player, claim);
                        }
                    }));
        }
        icon = iconMap.get("player");
        // Each button falls back to the item type passed here when its configured icon id cannot
        // be resolved.
        material = getIconMaterial(icon, ItemTypes.SKELETON_SKULL);
        this.GUI_MAIN.setItem(1, 6, ItemBuilder.from(material)
                .name(icon.getTitle())
                .flags(((GDIcon) icon).getItemFlags())
                .lore(icon.getLore())
                .glow(icon.isEnchanted())
                .amount(icon.getQuantity())
                .asGuiItem(event -> {
                    event.setCancelled(true);
                    this.INVENTORY_GUI_PLAYER.loadMenu(player, claim, playerData);
                }));
        icon = iconMap.get("wiki");
        material = getIconMaterial(icon, ItemTypes.BEACON);
        this.GUI_MAIN.setItem(1, 7, ItemBuilder.from(material)
                .name(icon.getTitle())
                .flags(((GDIcon) icon).getItemFlags())
                .lore(icon.getLore())
                .glow(icon.isEnchanted())
                .amount(icon.getQuantity())
                .asGuiItem(event -> {
                    event.setCancelled(true);
                    // The menu is closed first, so the player sees the chat message with a hover
                    // tip and a click action that opens the configured wiki URL.
                    this.GUI_MAIN.close(player);
                    RalroLixPlugin.sendMessage(player, ((GlobalConfig) RalroLixPlugin.getGlobalConfig().getData()).message.gdPrefix
                        .append(RalroLixPlugin.getGuiConfig().getData().wiki.message
                        .hoverEvent(HoverEvent.showText(RalroLixPlugin.getGuiConfig().getData().wiki.hoverMessage))
                        .clickEvent(ClickEvent.openUrl(RalroLixPlugin.getGuiConfig().getData().wiki.url))));
                }));
        // The server button is optional. Without a configured server icon, slot 2,9 stays empty,
        // and a click does nothing unless a server command is also configured.
        icon = GUI_CONFIG.getServerIcon();
        if (icon != null) {
            material = getIconMaterial(icon, ItemTypes.MYCELIUM);
            this.GUI_MAIN.setItem(2, 9, ItemBuilder.from(material)
                    .name(icon.getTitle())
                    .flags(((GDIcon) icon).getItemFlags())
                    .lore(icon.getLore())
                    .glow(icon.isEnchanted())
                    .amount(icon.getQuantity())
                    .asGuiItem(event -> {
                        event.setCancelled(true);
                        String serverCommand = GUI_CONFIG.getServerCommand();
                        if (serverCommand != null) {
                            CommandHelper.executeCommand(player, serverCommand, "");
                        }
                    }));
        }
    }

    /**
     * Builds the claim actions menu and schedules it to open. Row 2, column 1 is back; every other
     * button is added in turn to the next free slot, so the layout shifts when a button is hidden.
     * Abandon, snapshot and debug need a successful result from loadMainMenu, and the others need
     * a permission or claim-creation eligibility.
     */
    public void loadClaimMenu(ServerPlayer sender, GDClaim claim, GDPlayerData playerData) {
        final GDPermissionUser user = PermissionHolderCache.getInstance().getOrCreateUser(sender);
        final InventoryGuiCategory GUI_CONFIG = RalroLixPlugin.getGuiConfig().getData().inventory;
        final Map<String, Icon> iconMap = GUI_CONFIG.getIconMap("claim");
        this.GUI_MAIN_CLAIM = Gui.gui()
                .title(MessageCache.getInstance().LABEL_CLAIM)
                .rows(2)
                .create();
        this.GUI_MAIN_CLAIM.setDefaultClickAction(event -> {
            this.processDefaultClickAction(event);
        });
        this.GUI_MAIN_CLAIM.setOpenGuiAction(event -> {
            this.handleGuiOpenEvent(sender, this.GUI_MAIN_CLAIM, "main_claim");
        });
        this.GUI_MAIN_CLAIM.setCloseGuiAction(event -> {
            this.handleGuiCloseEvent(sender, this.GUI_MAIN_CLAIM);
        });

        Icon icon = getBackIcon();
        ItemStack material = getIconMaterial(icon, ItemTypes.STONE);
        this.GUI_MAIN_CLAIM.setItem(2, 1, ItemBuilder.from(material)
                .name(icon.getTitle())
                .flags(((GDIcon) icon).getItemFlags())
                .lore(icon.getLore())
                .glow(icon.isEnchanted())
                .amount(icon.getQuantity())
                .asGuiItem(event -> {
                    // Back goes through the InventoryGui held by the sender's player data, which
                    // pops this menu and reopens the one below it.
                    user.getInternalPlayerData().getInventoryGui().prevMenu(sender, this.GUI_MAIN_CLAIM);
        }));

        if (this.result.successful()) {
            icon = iconMap.get("abandon");
            material = getIconMaterial(icon, ItemTypes.STRUCTURE_VOID);
            this.GUI_MAIN_CLAIM.addItem(ItemBuilder.from(material)
                    .name(icon.getTitle())
                    .flags(((GDIcon) icon).getItemFlags())
                    .lore(icon.getLore())
                    .glow(icon.isEnchanted())
                    .amount(icon.getQuantity())
                    .asGuiItem(event -> {
                        event.setCancelled(true);
                        // Passes the claim's friendly identifier as the command argument when it
                        // has one, and an empty argument otherwise.
                        if (claim.getFriendlyIdentifier() != null) {
                            CommandHelper.createCommandConsumer(sender, "gd abandon claim", claim.getFriendlyIdentifier()).accept(sender);
                        } else {
                            CommandHelper.createCommandConsumer(sender, "gd abandon claim", "").accept(sender);
                        }
                    }));
        }
        // Shown only when the player data allows the sender to create a claim, checked once when
        // the menu is built.
        if (playerData.canCreateClaim(sender, false)) {
            icon = iconMap.get("create");
            material = getIconMaterial(icon, ItemTypes.STONE);
            this.GUI_MAIN_CLAIM.addItem(ItemBuilder.from(material)
                    .name(icon.getTitle())
                    .flags(((GDIcon) icon).getItemFlags())
                    .lore(icon.getLore())
                    .glow(icon.isEnchanted())
                    .amount(icon.getQuantity())
                    .asGuiItem(event -> {
                        event.setCancelled(true);
                        // After running chunk claim creation, the player is returned to the
                        // previous menu instead of staying here.
                        CommandHelper.createCommandConsumer(sender, "gd claim create chunk", "").accept(sender);
                        prevMenu(sender, this.GUI_MAIN_CLAIM);
                    }));
        }
        if (sender.hasPermission("ralrolix.advanced.user.claim.command.player")) {
            icon = iconMap.get("claimgroup");
            material = getIconMaterial(icon, ItemTypes.STONE);
            this.GUI_MAIN_CLAIM.addItem(ItemBuilder.from(material)
                    .name(icon.getTitle())
                    .flags(((GDIcon) icon).getItemFlags())
                    .lore(icon.getLore())
                    .glow(icon.isEnchanted())
                    .amount(icon.getQuantity())
                    .asGuiItem(event -> {
                        event.setCancelled(true);
                        this.INVENTORY_GUI_CLAIMGROUP.loadMenu(sender, claim, playerData);
                    }));
        }
        if (sender.hasPermission("ralrolix.user.claim.command.info.base")) {
            icon = iconMap.get("info");
            material = getIconMaterial(icon, ItemTypes.BOOK);
            this.GUI_MAIN_CLAIM.addItem(ItemBuilder.from(material)
                    .name(icon.getTitle())
                    .flags(((GDIcon) icon).getItemFlags())
                    .lore(icon.getLore())
                    .glow(icon.isEnchanted())
                    .amount(icon.getQuantity())
                    .asGuiItem(event -> {
                        event.setCancelled(true);
                        this.INVENTORY_GUI_CLAIMINFO.loadMenu(sender, claim, playerData);
                    }));
        }
        if (sender.hasPermission("ralrolix.user.claim.command.list.base")) {
            icon = iconMap.get("list");
            material = getIconMaterial(icon, ItemTypes.STONE);
            this.GUI_MAIN_CLAIM.addItem(ItemBuilder.from(material)
                    .name(icon.getTitle())
                    .flags(((GDIcon) icon).getItemFlags())
                    .lore(icon.getLore())
                    .glow(icon.isEnchanted())
                    .amount(icon.getQuantity())
                    .asGuiItem(event -> {
                        event.setCancelled(true);
                        // Lists the claims owned by the viewing player's data, not the claims of
                        // the claim's owner.
                        this.INVENTORY_GUI_CLAIMLIST.loadMenu(sender, playerData.getClaims(), user, false, false, false);
                    }));
        }
        if (this.result.successful() && sender.hasPermission("ralrolix.advanced.user.claim.command.snapshot")) {
            icon = iconMap.get("snapshot");
            material = getIconMaterial(icon, ItemTypes.STRUCTURE_BLOCK);
            this.GUI_MAIN_CLAIM.addItem(ItemBuilder.from(material)
                    .name(icon.getTitle())
                    .flags(((GDIcon) icon).getItemFlags())
                    .lore(icon.getLore())
                    .glow(icon.isEnchanted())
                    .amount(icon.getQuantity())
                    .asGuiItem(event -> {
                        this.INVENTORY_GUI_CLAIMSNAPSHOT.loadMenu(sender, claim, playerData);
                    }));
        }
        // The debug button is only for admins who passed the trust check. Its lore shows the
        // current debug state, for example "Status: true" in green while recording and "Status:
        // false" in red otherwise.
        if (this.result.successful() && this.result.isAdmin()) {
            icon = iconMap.get("debug");
            material = getIconMaterial(icon, ItemTypes.END_CRYSTAL);
            final Component lore = Component.text().append(Component.text("Status: ").color(NamedTextColor.GRAY))
                    .append(Component.text(String.valueOf(RalroLixPlugin.debugActive))
                            .color(RalroLixPlugin.debugActive ? NamedTextColor.GREEN : NamedTextColor.RED)).build();
            this.GUI_MAIN_CLAIM.addItem(ItemBuilder.from(material)
                    .name(icon.getTitle())
                    .flags(((GDIcon) icon).getItemFlags())
                    .glow(icon.isEnchanted())
                    .amount(icon.getQuantity())
                    .lore(lore)
                    .asGuiItem(event -> {
                        // The click toggles by state: with debug off it starts recording for the
                        // claim, and with debug on it pastes the recording. The menu is then
                        // rebuilt so the status lore refreshes; because the title is the same, the
                        // old stack entry is replaced rather than duplicated.
                        if (!RalroLixPlugin.debugActive) {
                            CommandHelper.createCommandConsumer(sender, "gd debug record claim", "").accept(sender);
                        } else {
                            CommandHelper.createCommandConsumer(sender, "gd debug paste", "").accept(sender);
                        }
                        // reopen
                        this.loadClaimMenu(sender, claim, playerData);
                    }));
        }
        // As in the main menu, opening is scheduled rather than done inline.
        Sponge.server().scheduler().submit(Task.builder().plugin(GDBootstrap.getInstance().pluginContainer).execute(() -> {
            GUI_MAIN_CLAIM.open(sender);
        }).build());
    }

    /**
     * Builds a paginated help menu with one item for each "gd" subcommand the sender may run,
     * sorted by subcommand name, then schedules it to open.
     */
    public void loadCommandMenu(ServerPlayer sender, GDClaim claim, GDPlayerData playerData) {
        // Three rows with a page size of 18 leave rows 1 and 2 for commands and row 3 for back and
        // paging. For example, 40 visible commands take three pages of 18, 18 and 4.
        this.GUI_MAIN_COMMAND = Gui.paginated()
                .title(MessageCache.getInstance().LABEL_COMMAND)
                .rows(3)
                .pageSize(18)
                .create();
        this.GUI_MAIN_COMMAND.setDefaultClickAction(event -> {
            this.processDefaultClickAction(event);
        });
        this.GUI_MAIN_COMMAND.setOpenGuiAction(event -> {
            this.handleGuiOpenEvent(sender, this.GUI_MAIN_COMMAND, "main_command");
        });
        this.GUI_MAIN_COMMAND.setCloseGuiAction(event -> {
            this.handleGuiCloseEvent(sender, this.GUI_MAIN_COMMAND);
        });

        final InventoryGuiCategory GUI_CONFIG = RalroLixPlugin.getGuiConfig().getData().inventory;
        final Map<String, Icon> iconMap = GUI_CONFIG.getIconMap("command");
        Icon icon = getBackIcon();
        ItemStack material = getIconMaterial(icon, ItemTypes.STONE);
        this.GUI_MAIN_COMMAND.setItem(3, 1, ItemBuilder.from(material)
                .name(icon.getTitle())
                .flags(((GDIcon) icon).getItemFlags())
                .lore(icon.getLore())
                .glow(icon.isEnchanted())
                .asGuiItem(event -> {
                    this.prevMenu(sender, this.GUI_MAIN_COMMAND);
        }));

        // The quantity of the paper item shows the page number. It starts at the current page and
        // is updated by the arrow handlers before each page switch.
        icon = getCurrentPageIcon();
        material = getIconMaterial(icon, ItemTypes.PAPER);
        final GuiItem pageItem = ItemBuilder.from(material)
                .name(icon.getTitle())
                .flags(((GDIcon) icon).getItemFlags())
                .lore(icon.getLore())
                .glow(icon.isEnchanted())
                .amount(this.GUI_MAIN_COMMAND.getCurrentPageNum())
                .asGuiItem();

        icon = getPrevIcon();
        material = getIconMaterial(icon, ItemTypes.ARROW);
        this.GUI_MAIN_COMMAND.setItem(3, 4, ItemBuilder.from(material)
                .name(icon.getTitle())
                .flags(((GDIcon) icon).getItemFlags())
                .lore(icon.getLore())
                .glow(icon.isEnchanted())
                .asGuiItem(event -> {
                    // The stack size is set to the target page before switching. For example,
                    // going back from page 3 sets it to 2 and then turns the page, so update()
                    // redraws the count together with the new items.
                    pageItem.getItemStack().setQuantity(this.GUI_MAIN_COMMAND.getPrevPageNum());
                    this.GUI_MAIN_COMMAND.previous();
                    this.GUI_MAIN_COMMAND.update();
        }));
        this.GUI_MAIN_COMMAND.setItem(3, 5, pageItem);

        icon = getNextIcon();
        material = getIconMaterial(icon, ItemTypes.ARROW);
        this.GUI_MAIN_COMMAND.setItem(3, 6, ItemBuilder.from(material)
                .name(icon.getTitle())
                .flags(((GDIcon) icon).getItemFlags())
                .lore(icon.getLore())
                .glow(icon.isEnchanted())
                .asGuiItem(event -> {
                    // Works the same way forward: from page 1 the quantity becomes 2 before next()
                    // runs.
                    pageItem.getItemStack().setQuantity(this.GUI_MAIN_COMMAND.getNextPageNum());
                    this.GUI_MAIN_COMMAND.next();
                    this.GUI_MAIN_COMMAND.update();
        }));


        // The case-insensitive TreeMap sorts the items alphabetically and makes subcommand names
        // that differ only in case count as one entry.
        final Map<String, GuiItem> helpMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        final RootCommand rootCommand = RalroLixPlugin.getInstance().getCommandManager().getRootCommand("gd");
        for (BaseCommand child : rootCommand.getChildren()) {
            for (RegisteredCommand registeredCommand : child.getRegisteredCommands()) {
                // When several registered commands share a preferred subcommand, the first one
                // found wins and the rest are skipped.
                if (helpMap.get(registeredCommand.getPrefSubCommand()) != null) {
                    continue;
                }
                boolean hasPermission = true;
                // Only String permissions are checked. Null and non-string entries are skipped,
                // and a single missing String permission hides the command from this sender.
                for (Object perm : registeredCommand.getRequiredPermissions()) {
                    if (perm == null || !(perm instanceof String)) {
                        continue;
                    }
                    if (!sender.hasPermission((String) perm)) {
                        hasPermission = false;
                        break;
                    }
                }
                if (hasPermission) {
                    Component permissionText = Component.empty();
                    // The permission line shows "none" when the command has no permission
                    // collection, and otherwise the permissions joined with commas.
                    if (registeredCommand.getRequiredPermissions() == null) {
                        permissionText = Component.text()
                            .append(MessageCache.getInstance().LABEL_PERMISSION.color(MessageCache.getInstance().COLOR_COMMAND_HELP_LABEL.color()))
                            .append(TextHelper.SEPARATOR)
                            .append(MessageCache.getInstance().LABEL_NONE.color(NamedTextColor.GRAY))
                            .build();
                    } else {
                        permissionText = Component.text()
                            .append(MessageCache.getInstance().LABEL_PERMISSION.color(MessageCache.getInstance().COLOR_COMMAND_HELP_LABEL.color()))
                            .append(TextHelper.SEPARATOR)
                            .append(Component.text(String.join(",", registeredCommand.getRequiredPermissions()), NamedTextColor.GRAY))
                            .build();
                    }

                    Component argumentsText = Component.empty();
                    // With no syntax text the arguments line reads as the command label followed
                    // by "none"; otherwise it shows the syntax text in the description color.
                    if (registeredCommand.getSyntaxText() == null) {
                        argumentsText = Component.text()
                            .append(MessageCache.getInstance().LABEL_COMMAND.color(MessageCache.getInstance().COLOR_COMMAND_HELP_LABEL.color()))
                            .append(TextHelper.SEPARATOR)
                            .append(MessageCache.getInstance().LABEL_NONE.color(MessageCache.getInstance().COLOR_COMMAND_HELP_DESCRIPTION.color()))
                            .build();
                    } else {
                        argumentsText = Component.text()
                            .append(Component.text(registeredCommand.getSyntaxText(), MessageCache.getInstance().COLOR_COMMAND_HELP_DESCRIPTION.color()))
                            .build();
                    }

                    List<Component> loreComponents = new ArrayList<>();
                    Component command = Component.text()
                            .append(MessageCache.getInstance().LABEL_COMMAND.color(MessageCache.getInstance().COLOR_COMMAND_HELP_LABEL.color()))
                            .append(TextHelper.SEPARATOR)
                            .append(Component.text(registeredCommand.getPrefSubCommand()))
                            .build();
                    loreComponents.add(command);

                    Component description = null;
                    // wrap the help text into lore lines of 30 characters
                    final List<String> descriptions = Arrays.asList(ChatPaginator.wordWrap(registeredCommand.getHelpText(), 30));
                    // Help text that wraps into more than one 30-character line gets the
                    // description label on its first line only, with each further line added as
                    // its own plain lore line. A 50-character help text, for example, gives a
                    // labelled line plus one continuation line.
                    if (!descriptions.isEmpty() && descriptions.size() > 1) {
                        description = Component.text()
                                .append(MessageCache.getInstance().LABEL_DESCRIPTION.color(MessageCache.getInstance().COLOR_COMMAND_HELP_LABEL.color()))
                                .append(TextHelper.SEPARATOR)
                                .append(Component.text(descriptions.get(0)))
                                .build();
                        loreComponents.add(description);

                        for (int i = 1; i < descriptions.size(); i++) {
                            loreComponents.add(Component.text(descriptions.get(i)));
                        }
                    } else {
                        description = Component.text()
                                .append(MessageCache.getInstance().LABEL_DESCRIPTION.color(MessageCache.getInstance().COLOR_COMMAND_HELP_LABEL.color()))
                                .append(TextHelper.SEPARATOR)
                                .append(Component.text(registeredCommand.getHelpText()))
                                .build();
                        loreComponents.add(description);
                    }

                    Component arguments = Component.text()
                        .append(MessageCache.getInstance().LABEL_ARGUMENTS.color(MessageCache.getInstance().COLOR_COMMAND_HELP_LABEL.color()))
                        .append(TextHelper.SEPARATOR)
                        .append(argumentsText)
                        .build();
                    loreComponents.add(arguments);
                    // The permission line is added to the lore only for players who can manage
                    // admin claims.
                    if (playerData.canManageAdminClaims) {
                        loreComponents.add(permissionText);
                    }

                    // The item name reads "/gd <subcommand>", and clicking the text suggests that
                    // command.
                    final TextComponent commandTitle = Component.text()
                            .append(Component.text("/").color(NamedTextColor.WHITE))
                            .append(Component.text("gd " + registeredCommand.getPrefSubCommand(), NamedTextColor.GREEN))
                            .clickEvent(ClickEvent.suggestCommand("/gd " + registeredCommand.getPrefSubCommand())).build();
                    icon = iconMap.get("listing");
                    material = getIconMaterial(icon, ItemTypes.STONE);
                    // Keyed by subcommand, so the map's order decides the page order when the
                    // items are added below.
                    helpMap.put(registeredCommand.getPrefSubCommand(), ItemBuilder.from(material)
                        .name(commandTitle)
                        .lore(loreComponents)
                        .asGuiItem(event -> {
                        if (event instanceof ClickContainerEvent.Primary) {
                        }
                    }));
                }
            }
        }
        // Items are added only after the whole map is built, so their slots follow the sorted
        // order rather than the order in which commands were registered.
        helpMap.values().forEach(this.GUI_MAIN_COMMAND::addItem);

        Sponge.server().scheduler().submit(Task.builder().plugin(GDBootstrap.getInstance().pluginContainer).execute(() -> {
            GUI_MAIN_COMMAND.open(sender);
        }).build());
    }

    /**
     * Turns components into legacy text using '&' codes and hex colors, so sendConfirmMenu can
     * word-wrap the message as plain strings.
     */
    private static LegacyComponentSerializer HEX_SERIALIZER = LegacyComponentSerializer.builder().extractUrls().hexColors().character('&').build();

    /**
     * Shows a one-row yes/no menu with all interactions disabled. The message is wrapped into the
     * accept item's lore, accept runs "gd confirm", and both buttons return to the previous menu.
     */
    public void sendConfirmMenu(ServerPlayer sender, Component message) {
        final InventoryGuiCategory GUI_CONFIG = RalroLixPlugin.getGuiConfig().getData().inventory;
        final Map<String, Icon> iconMap = GUI_CONFIG.getIconMap("common");
        this.GUI_CONFIRM = Gui.gui()
                .title(MessageCache.getInstance().INVENTORY_CONFIRM_TITLE)
                .rows(1)
                .disableAllInteractions()
                .create();
        this.GUI_CONFIRM.setDefaultClickAction(event -> {
            this.processDefaultClickAction(event);
        });
        this.GUI_CONFIRM.setOpenGuiAction(event -> {
            this.handleGuiOpenEvent(sender, this.GUI_CONFIRM, "confirm");
        });
        this.GUI_CONFIRM.setCloseGuiAction(event -> {
            this.handleGuiCloseEvent(sender, this.GUI_CONFIRM);
        });
        // The component is written as an '&'-coded string, then translated to section-sign codes
        // and wrapped at 30 characters per lore line, so the colors survive the word wrap.
        String legacyMessage = HEX_SERIALIZER.serialize(message);
        List<String> lore = Arrays.asList(ChatPaginator.wordWrap(ChatColor.translateAlternateColorCodes('&', legacyMessage), 30));

        Icon icon = iconMap.get("confirm_accept");
        ItemStack material = getIconMaterial(icon, ItemTypes.GREEN_WOOL);
        // Accept sits at slot 3 and cancel at slot 7 of the single row, with blank space between
        // them.
        this.GUI_CONFIRM.setItem(1, 3, ItemBuilder.from(material)
                .name(MessageCache.getInstance().LABEL_CONFIRM)
                .addLore(lore)
                .asGuiItem(event -> {
                    // The confirmation command runs before navigating back, so the previous menu
                    // opens after the command has been handled.
                    CommandHelper.createCommandConsumer(sender, "gd confirm", "").accept(sender);
                    this.prevMenu(sender, this.GUI_CONFIRM);
                }));

        icon = iconMap.get("confirm_cancel");
        material = getIconMaterial(icon, ItemTypes.RED_WOOL);
        this.GUI_CONFIRM.setItem(1, 7, ItemBuilder.from(material)
                .name(MessageCache.getInstance().LABEL_CANCEL)
                .asGuiItem(event -> {
                    // Cancel does not run a command; it only returns to the previous menu.
                    this.prevMenu(sender, this.GUI_CONFIRM);
                }));

        Sponge.server().scheduler().submit(Task.builder().plugin(GDBootstrap.getInstance().pluginContainer).execute(() -> {
            GUI_CONFIRM.open(sender);
        }).build());
    }

    /**
     * Does nothing, so closing a menu leaves the stack as it is. The stack changes only through
     * open events, prevMenu, popPrevMenu and the clear calls.
     */
    public void handleGuiCloseEvent(ServerPlayer sender, BaseGui gui) {

    }

    /**
     * Pushes the opened menu onto the front of the stack after removing any entry whose title
     * matches, ignoring case. For example, with [main_claim, main], opening "main_command" gives
     * [main_command, main_claim, main], and opening "main" again gives [main, main_command,
     * main_claim]. Reopens done by prevMenu are skipped.
     */
    public void handleGuiOpenEvent(ServerPlayer sender, BaseGui gui, String title) {
        if (!this.openingPrevious) {
            final Iterator<GDGui> iterator = this.GUI_QUEUE.iterator();
            while (iterator.hasNext()) {
                final GDGui gdGui = iterator.next();
                if (gdGui.title.equalsIgnoreCase(title)) {
                    iterator.remove();
                }
            }
            this.GUI_QUEUE.addFirst(new GDGui(gui, title));
        }
    }

    /**
     * Goes back one menu. With zero or one entry there is nothing to return to, so the head menu,
     * if any, is closed. Otherwise the head is popped and the new head is reopened; for example,
     * [main_command, main] becomes [main] and the main menu opens.
     */
    public void prevMenu(ServerPlayer sender, BaseGui active) {
        if (this.GUI_QUEUE.isEmpty() || this.GUI_QUEUE.size() == 1) {
            GDGui activeGui = getActiveGuiMenu();
            if (activeGui != null) {
                activeGui.gui.close(sender);
            }
            return;
        }

        // Popping first makes peek return the menu below the current one.
        this.GUI_QUEUE.pop();
        final GDGui prev = this.GUI_QUEUE.peek();
        if (prev != null) {
            // The flag is raised only around the open call, so the open action triggered by that
            // call leaves the stack unchanged and the reopened menu keeps its existing entry.
            this.openingPrevious = true;
            prev.gui.open(sender);
            this.openingPrevious = false;
        } else {
            GDGui activeGui = getActiveGuiMenu();
            if (activeGui != null) {
                activeGui.gui.close(sender);
            }
        }
    }

    /**
     * Returns the menu below the head without changing the stack: it pops the head, peeks at the
     * next entry, then pushes the head back. The result is null when only one entry exists. An
     * empty stack makes pop throw NoSuchElementException.
     */
    public BaseGui getLastGuiMenu() {
        final GDGui active = this.GUI_QUEUE.pop();
        final GDGui prev = this.GUI_QUEUE.peek();
        this.GUI_QUEUE.push(active);
        if (prev == null) {
            return null;
        }
        return prev.gui;
    }

    /**
     * The head of the stack is the menu opened most recently, or null when the stack is empty.
     */
    public GDGui getActiveGuiMenu() {
        return this.GUI_QUEUE.peek();
    }

    /**
     * Returns a new empty ArrayList whatever component is passed in.
     */
    public static List<Component> getComponentList(Component component) {
        return new ArrayList<>();
    }

    /**
     * Resolves the registry reference and delegates to the ItemType overload.
     */
    public ItemStack getIconMaterial(Icon icon, DefaultedRegistryReference<ItemType> typeRef) {
        return getIconMaterial(icon, typeRef.get());
    }

    /**
     * Builds an item stack for an icon. A null icon, or an id with no matching item type, gives
     * one item of the fallback type.
     */
    public ItemStack getIconMaterial(Icon icon, ItemType defaultMaterial) {
        if (icon == null) {
            return ItemStack.of(defaultMaterial);
        }
        // An id without a colon is looked up in the minecraft namespace, so "diamond" means
        // minecraft:diamond. Otherwise the first two colon-separated parts are used as namespace
        // and value, and any further parts are ignored.
        String[] parts = icon.getId().split(":");
        ItemType iconMaterial = null;
        if (parts.length == 1) {
            iconMaterial = ItemTypes.registry().findValue(ResourceKey.minecraft(parts[0])).orElse(null);
        } else {
            iconMaterial = ItemTypes.registry().findValue(ResourceKey.of(parts[0], parts[1])).orElse(null);
        }
        if (iconMaterial == null) {
            return ItemStack.of(defaultMaterial);
        }
        // A resolved icon keeps its configured quantity and meta.
        return NMSUtil.getInstance().createItemStack(iconMaterial, icon.getQuantity(), icon.getMeta());
    }

    /**
     * Removes the head entry only when one exists, so calling it on an empty stack is a no-op
     * rather than an exception.
     */
    public void popPrevMenu() {
        if (getActiveGuiMenu() != null) {
            this.GUI_QUEUE.pop();
        }
    }

    /**
     * The target page number is read before the page is turned. The title gets " (n)" only if the
     * turn succeeded; for example, moving back from page 3 makes the title "<title> (2)".
     */
    public void prevPage(PaginatedGui gui, Component title) {
        int prevPage = gui.getPrevPageNum();
        boolean hasPrev = gui.previous();
        if (hasPrev) {
            gui.updateTitle(Legacy.SERIALIZER.serialize(title) + " (" + prevPage + ")");
        }
    }

    /**
     * Mirrors prevPage. On page 1 of 3 it reads 2, next() succeeds, and the title becomes "<title>
     * (2)"; on the last page next() fails and the title stays as it is.
     */
    public void nextPage(PaginatedGui gui, Component title) {
        int nextPage = gui.getNextPageNum();
        boolean hasNext = gui.next();
        if (hasNext) {
            gui.updateTitle(Legacy.SERIALIZER.serialize(title) + " (" + nextPage + ")");
        }
    }

    /**
     * Empties the back stack. Menus that are already built stay in their fields.
     */
    public void clearGuiCache() {
        this.GUI_QUEUE.clear();
    }

    /**
     * Null until loadMainMenu has run on this instance.
     */
    private GDCommandResult getCommandResult() {
        return this.result;
    }

    /**
     * Read fresh from the GUI config on each call, so the icon getters below pick up the current
     * configuration.
     */
    public InventoryGuiCategory getConfig() {
        return RalroLixPlugin.getGuiConfig().getData().inventory;
    }

    /**
     * The icon getters look up keys in the "common" icon map and return null when a key is not
     * configured; getIconMaterial then falls back to its default item type.
     */
    public Icon getCurrentPageIcon() {
        return getConfig().getIconMap("common").get("current");
    }

    public Icon getAddNewIcon() {
        return getConfig().getIconMap("common").get("add");
    }

    public Icon getBackIcon() {
        return getConfig().getIconMap("common").get("back");
    }

    public Icon getPrevIcon() {
        return getConfig().getIconMap("common").get("previous");
    }

    public Icon getNextIcon() {
        return getConfig().getIconMap("common").get("next");
    }

    /**
     * Cancels a click if any of its slot transactions touches the menu's upper inventory, and
     * leaves clicks that only touch the player's own inventory alone.
     */
    public static void processDefaultClickAction(ClickContainerEvent event) {
        // The capacity of the first viewed inventory, taken to be the menu itself, marks where the
        // player's inventory starts. For a two-row menu it is 18.
        final int upperSize = event.container().viewed().get(0).capacity();
        for (SlotTransaction transaction : event.transactions()) {
            // Slots without an index count as -1 and never cause a cancel. With a capacity of 18,
            // index 5 is cancelled and index 20 is not.
            Integer affectedSlot = transaction.slot().get(Keys.SLOT_INDEX).orElse(-1);
            final boolean upperInventory = affectedSlot != -1 && affectedSlot < upperSize;
            if (upperInventory) {
                event.setCancelled(true);
            }
        }
    }
}
