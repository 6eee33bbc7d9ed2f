/*
 * Builds three chest-menu levels for browsing claim snapshots and turns clicks into chat
 * confirmations that restore or delete a snapshot. loadMenu shows one button per snapshot type,
 * and each opens loadSnapshots for that type. For the admin, user and public types, loadSnapshots
 * lists snapshot groups and a group click opens loadGroupSnapshots; for the claim type it lists
 * the claim's snapshots directly. A left click on a snapshot sends a confirm link that applies it,
 * and a shift right click sends one that deletes it. Each menu registers with the player's
 * inventory GUI on open and close, which is what the back buttons use through prevMenu.
 */
package com.ralrolix.gui.inventory;

import com.google.common.collect.ImmutableMap;
import com.ralrolix.GDBootstrap;
import com.ralrolix.GDPlayerData;
import com.ralrolix.RalroLixPlugin;
import com.ralrolix.api.RalroLix;
import com.ralrolix.api.claim.Claim;
import com.ralrolix.api.claim.ClaimSnapshot;
import com.ralrolix.api.claim.ClaimSnapshotType;
import com.ralrolix.api.claim.ClaimSnapshotTypes;
import com.ralrolix.api.gui.Icon;
import com.ralrolix.api.permission.option.Options;
import com.ralrolix.cache.MessageCache;
import com.ralrolix.claim.GDClaim;
import com.ralrolix.gui.GDIcon;
import com.ralrolix.lib.geantyref.TypeToken;
import com.ralrolix.lib.kyori.adventure.text.Component;
import com.ralrolix.lib.kyori.adventure.text.event.ClickEvent;
import com.ralrolix.lib.kyori.adventure.text.format.NamedTextColor;
import com.ralrolix.lib.triumphteam.gui.builder.item.ItemBuilder;
import com.ralrolix.lib.triumphteam.gui.guis.Gui;
import com.ralrolix.lib.triumphteam.gui.guis.GuiItem;
import com.ralrolix.lib.triumphteam.gui.guis.PaginatedGui;
import com.ralrolix.permission.GDPermissionManager;
import com.ralrolix.storage.BaseStorage;
import com.ralrolix.text.TextHelper;
import com.ralrolix.text.action.GDCallbackHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;

import org.spongepowered.api.Sponge;
import org.spongepowered.api.entity.living.player.server.ServerPlayer;
import org.spongepowered.api.event.item.inventory.container.ClickContainerEvent;
import org.spongepowered.api.item.ItemTypes;
import org.spongepowered.api.item.inventory.ItemStack;
import org.spongepowered.api.scheduler.Task;
import org.spongepowered.api.service.permission.Subject;

public class InventoryGuiClaimSnapshot {

    /**
     * Builds a fresh two-row menu on every call, so nothing is shared between calls except the
     * player's inventory GUI state; each type button captures sender, claim and playerData for its
     * submenu.
     */
    public void loadMenu(ServerPlayer sender, GDClaim claim, GDPlayerData playerData) {
        // init menu
        final Gui GUI_CLAIM_SNAPSHOT_MAIN = Gui.gui()
                .title(MessageCache.getInstance().LABEL_SNAPSHOT)
                .rows(2)
                .disableAllInteractions()
                .create();

        // Icon keys "admin", "user", "claim", "public" and "listing" are read from this map and
        // used without a null check, so the "claimsnapshot" config section must define each of
        // them.
        final Map<String, Icon> iconMap = playerData.getInventoryGui().getConfig().getIconMap("claimsnapshot");

        // set default action, used for disabled slots or unresolvable actions
        GUI_CLAIM_SNAPSHOT_MAIN.setDefaultClickAction(event -> {
            InventoryGui.processDefaultClickAction(event);
        });

        GUI_CLAIM_SNAPSHOT_MAIN.setOpenGuiAction(event -> {
            // The id "main_claimsnapshot" is the name this menu is registered under with the
            // player's inventory GUI when it opens.
            playerData.getInventoryGui().handleGuiOpenEvent(sender, GUI_CLAIM_SNAPSHOT_MAIN, "main_claimsnapshot");
        });

        // set close action, called when the gui is closed
        GUI_CLAIM_SNAPSHOT_MAIN.setCloseGuiAction(event -> {
            playerData.getInventoryGui().handleGuiCloseEvent(sender, GUI_CLAIM_SNAPSHOT_MAIN);
        });

        // back button
        Icon backIcon = playerData.getInventoryGui().getBackIcon();
        ItemStack backMaterial = playerData.getInventoryGui().getIconMaterial(backIcon, ItemTypes.STONE);
        // Row 2, column 1 is the bottom-left slot of this two-row menu, which keeps the back
        // button clear of the type buttons added below.
        GUI_CLAIM_SNAPSHOT_MAIN.setItem(2, 1, ItemBuilder.from(backMaterial)
                .name(backIcon.getTitle())
                .flags(((GDIcon) backIcon).getItemFlags())
                .lore(backIcon.getLore())
                .glow(backIcon.isEnchanted()).asGuiItem(event -> {
                        // prevMenu is handed this menu so the player's inventory GUI can step back
                        // from it to the menu before.
                        playerData.getInventoryGui().prevMenu(sender, GUI_CLAIM_SNAPSHOT_MAIN);
                    }));

        Icon icon = iconMap.get("admin");
        ItemStack material = playerData.getInventoryGui().getIconMaterial(icon, ItemTypes.GOLDEN_APPLE);
        // addItem puts each type button in the next free slot, so the left-to-right order is
        // admin, user, claim, public, the order of these calls.
        GUI_CLAIM_SNAPSHOT_MAIN.addItem(ItemBuilder.from(material)
                .name(icon.getTitle())
                .flags(((GDIcon) icon).getItemFlags())
                .lore(icon.getLore())
                .glow(icon.isEnchanted())
                .amount(icon.getQuantity())
                .asGuiItem(event -> {
                    // Each type button builds and opens a new menu; the main menu stays registered
                    // so the back button there can return to it.
                    loadSnapshots(sender, claim, playerData, ClaimSnapshotTypes.ADMIN);
                }));

        icon = iconMap.get("user");
        material = playerData.getInventoryGui().getIconMaterial(icon, ItemTypes.APPLE);
        GUI_CLAIM_SNAPSHOT_MAIN.addItem(ItemBuilder.from(material)
                .name(icon.getTitle())
                .flags(((GDIcon) icon).getItemFlags())
                .lore(icon.getLore())
                .glow(icon.isEnchanted())
                .amount(icon.getQuantity())
                .asGuiItem(event -> {
                    loadSnapshots(sender, claim, playerData, ClaimSnapshotTypes.USER);
                }));

        icon = iconMap.get("claim");
        material = playerData.getInventoryGui().getIconMaterial(icon, ItemTypes.STONE);
        GUI_CLAIM_SNAPSHOT_MAIN.addItem(ItemBuilder.from(material)
                .name(icon.getTitle())
                .flags(((GDIcon) icon).getItemFlags())
                .lore(icon.getLore())
                .glow(icon.isEnchanted())
                .amount(icon.getQuantity())
                .asGuiItem(event -> {
                    loadSnapshots(sender, claim, playerData, ClaimSnapshotTypes.CLAIM);
                }));

        icon = iconMap.get("public");
        material = playerData.getInventoryGui().getIconMaterial(icon, ItemTypes.GOLDEN_APPLE);
        GUI_CLAIM_SNAPSHOT_MAIN.addItem(ItemBuilder.from(material)
                .name(icon.getTitle())
                .flags(((GDIcon) icon).getItemFlags())
                .lore(icon.getLore())
                .glow(icon.isEnchanted())
                .amount(icon.getQuantity())
                .asGuiItem(event -> {
                    loadSnapshots(sender, claim, playerData, ClaimSnapshotTypes.PUBLIC);
                }));

        // Opening goes through a task on the server scheduler under the plugin container, so the
        // menu opens on the server thread even if loadMenu is called from elsewhere.
        Sponge.server().scheduler().submit(Task.builder().plugin(GDBootstrap.getInstance().pluginContainer).execute(() -> {
            GUI_CLAIM_SNAPSHOT_MAIN.open(sender);
        }).build());
    }

    /**
     * Lists either snapshot groups (admin, user, public) or, for any other type, the claim's own
     * snapshots in a three-row paginated menu whose bottom row holds the navigation.
     */
    private void loadSnapshots(ServerPlayer player, GDClaim claim, GDPlayerData playerData, ClaimSnapshotType type) {
        // init menu
        final PaginatedGui GUI_CLAIM_SNAPSHOT_GROUP = Gui.paginated()
                .title(MessageCache.getInstance().LABEL_SNAPSHOT)
                .rows(3)
                .disableAllInteractions()
                .create();

        final Map<String, Icon> iconMap = playerData.getInventoryGui().getConfig().getIconMap("claimsnapshot");

        // set default action, used for disabled slots or unresolvable actions
        GUI_CLAIM_SNAPSHOT_GROUP.setDefaultClickAction(event -> {
            InventoryGui.processDefaultClickAction(event);
        });

        GUI_CLAIM_SNAPSHOT_GROUP.setOpenGuiAction(event -> {
            // Registered under "claimsnapshotgroup", which the back button and prevMenu rely on to
            // return here from the group list.
            playerData.getInventoryGui().handleGuiOpenEvent(player, GUI_CLAIM_SNAPSHOT_GROUP, "claimsnapshotgroup");
        });

        // set close action, called when the gui is closed
        GUI_CLAIM_SNAPSHOT_GROUP.setCloseGuiAction(event -> {
            playerData.getInventoryGui().handleGuiCloseEvent(player, GUI_CLAIM_SNAPSHOT_GROUP);
        });

        // back button
        Icon icon = playerData.getInventoryGui().getBackIcon();
        ItemStack material = playerData.getInventoryGui().getIconMaterial(icon, ItemTypes.STONE);
        // Row 3 is the bottom row of this three-row menu; columns 1, 4, 5 and 6 hold back,
        // previous, page number and next, leaving the upper rows for page items.
        GUI_CLAIM_SNAPSHOT_GROUP.setItem(3, 1, ItemBuilder.from(material)
                .name(icon.getTitle())
                .flags(((GDIcon) icon).getItemFlags())
                .lore(icon.getLore())
                .glow(icon.isEnchanted()).asGuiItem(event -> {
                        playerData.getInventoryGui().prevMenu(player, GUI_CLAIM_SNAPSHOT_GROUP);
                    }));

        icon = playerData.getInventoryGui().getCurrentPageIcon();
        material = playerData.getInventoryGui().getIconMaterial(icon, ItemTypes.PAPER);
        // The page number is shown as the stack size of this item; it starts at the current page
        // and the arrow handlers change it, so the item is kept in a local that both handlers
        // capture.
        GuiItem pageItem = ItemBuilder.from(material)
                .name(icon.getTitle())
                .flags(((GDIcon) icon).getItemFlags())
                .lore(icon.getLore())
                .glow(icon.isEnchanted())
                .amount(GUI_CLAIM_SNAPSHOT_GROUP.getCurrentPageNum())
                .asGuiItem();

        icon = playerData.getInventoryGui().getPrevIcon();
        material = playerData.getInventoryGui().getIconMaterial(icon, ItemTypes.ARROW);
        GUI_CLAIM_SNAPSHOT_GROUP.setItem(3, 4, ItemBuilder.from(material)
                .name(icon.getTitle())
                .flags(((GDIcon) icon).getItemFlags())
                .lore(icon.getLore())
                .glow(icon.isEnchanted()).asGuiItem(event -> {
                    // The quantity is set to the target page before previous() runs, and update()
                    // then redraws so the new count shows; on the first page it is set to whatever
                    // getPrevPageNum returns there.
                    pageItem.getItemStack().setQuantity(GUI_CLAIM_SNAPSHOT_GROUP.getPrevPageNum());
                    GUI_CLAIM_SNAPSHOT_GROUP.previous(); // Go to the previous page
                    GUI_CLAIM_SNAPSHOT_GROUP.update();
                }));

        // Placed after the previous arrow is built but reused by both arrows, so both change this
        // one stack.
        GUI_CLAIM_SNAPSHOT_GROUP.setItem(3, 5, pageItem);

        icon = playerData.getInventoryGui().getNextIcon();
        material = playerData.getInventoryGui().getIconMaterial(icon, ItemTypes.ARROW);
        GUI_CLAIM_SNAPSHOT_GROUP.setItem(3, 6, ItemBuilder.from(material)
                .name(icon.getTitle())
                .flags(((GDIcon) icon).getItemFlags())
                .lore(icon.getLore())
                .glow(icon.isEnchanted()).asGuiItem(event -> {
                    // Same order as the previous arrow: the count is set first, then the page
                    // moves, then update() redraws.
                    pageItem.getItemStack().setQuantity(GUI_CLAIM_SNAPSHOT_GROUP.getNextPageNum());
                    GUI_CLAIM_SNAPSHOT_GROUP.next(); // Go to the next page
                    GUI_CLAIM_SNAPSHOT_GROUP.update();
                }));

        // Fetched on the calling thread and captured by the task below, where it becomes the first
        // lore line of each listing.
        Component remove = MessageCache.getInstance().INVENTORY_UI_SHIFT_RIGHT_REMOVE;
        // The listing items are added on the plugin executor, and the menu is opened on the server
        // scheduler once they are all in place.
        RalroLixPlugin.getInstance().executor.execute(() -> {
            // Everything in this task, including adding items, runs on the plugin executor, so the
            // snapshot maps are read there rather than on the thread that handled the click.
            final Icon listingIcon = iconMap.get("listing");
            final ItemStack listingMaterial = playerData.getInventoryGui().getIconMaterial(listingIcon, ItemTypes.STONE);

            // The shift right click remove hint always comes first, followed by the icon's own
            // lore if it has any; this list is shared by every admin and claim listing.
            List<Component> lore = new ArrayList<>();
            lore.add(remove);
            if (listingIcon.getLore() != null) {
                lore.add(listingIcon.getLore());
            }

            if (type == ClaimSnapshotTypes.ADMIN) {
                // Each admin group becomes one entry named by its key; only a primary click opens
                // the group, and other clicks on the entry do nothing.
                for (String group : BaseStorage.ADMIN_SNAPSHOTS.keySet()) {
                    GUI_CLAIM_SNAPSHOT_GROUP.addItem(ItemBuilder.from(listingMaterial)
                            .name(Component.text(group, NamedTextColor.AQUA))
                            .lore(lore)
                            .asGuiItem(event -> {
                                if (event instanceof ClickContainerEvent.Primary) {
                                    loadGroupSnapshots(player, claim, playerData, type, group);
                                }
                            }));
                }
            } else if (type == ClaimSnapshotTypes.USER) {
                // User groups come from this player's own snapshot map, and their entries set only
                // a name, with no lore, flags, glow or amount.
                for (String group : playerData.getClaimSnapshots().keySet()) {
                    GUI_CLAIM_SNAPSHOT_GROUP.addItem(ItemBuilder.from(listingMaterial)
                            .name(Component.text(group, NamedTextColor.AQUA))
                            .asGuiItem(event -> {
                                if (event instanceof ClickContainerEvent.Primary) {
                                    loadGroupSnapshots(player, claim, playerData, type, group);
                                }
                            }));
                }

            } else if (type == ClaimSnapshotTypes.PUBLIC) {
                // Public groups are read from the shared public map and built the same way as user
                // groups.
                for (String group : BaseStorage.PUBLIC_SNAPSHOTS.keySet()) {
                    GUI_CLAIM_SNAPSHOT_GROUP.addItem(ItemBuilder.from(listingMaterial)
                            .name(Component.text(group, NamedTextColor.AQUA))
                            .asGuiItem(event -> {
                                if (event instanceof ClickContainerEvent.Primary) {
                                    loadGroupSnapshots(player, claim, playerData, type, group);
                                }
                            }));
                }
            } else {
                // Copying into a TreeMap orders the entries by key in natural string order, so for
                // example key "a:x" is listed before "b"; the claim's map itself is not reordered.
                TreeMap<String, ClaimSnapshot> sortedSnapshots = new TreeMap<>(claim.getSnapshots());
                for (Map.Entry<String, ClaimSnapshot> mapEntry : sortedSnapshots.entrySet()) {
                    final ClaimSnapshot snapshot = mapEntry.getValue();
                    GUI_CLAIM_SNAPSHOT_GROUP.addItem(ItemBuilder.from(listingMaterial)
                            .name(Component.text(snapshot.getName(), NamedTextColor.AQUA))
                            .flags(((GDIcon) listingIcon).getItemFlags())
                            .glow(listingIcon.isEnchanted())
                            .amount(listingIcon.getQuantity())
                            .lore(lore)
                            .asGuiItem(event -> {
                                if (event instanceof ClickContainerEvent.Primary) {
                                    // The restore path reads the snapshot from the entry at click
                                    // time, while the delete path uses the entry's key.
                                    displayRestoreConfirmationConsumer(player, claim, mapEntry.getValue()).accept(player);
                                }
                                if (event instanceof ClickContainerEvent.Shift.Secondary) {
                                    // The claim branch deletes by the entry's key, which is
                                    // "group:name" for a grouped snapshot.
                                    displayDeleteConfirmationConsumer(player, claim, playerData, type, null, mapEntry.getKey()).accept(player);
                                }
                            }));
                }
            }

        // The open task is submitted from inside the executor task, after all listing items are
        // added, so the menu never opens with a partial list.
        Sponge.server().scheduler().submit(Task.builder().plugin(GDBootstrap.getInstance().pluginContainer).execute(() -> {
            GUI_CLAIM_SNAPSHOT_GROUP.open(player);
        }).build());
        });
    }

    /**
     * Shows the snapshots in one group; unlike loadSnapshots, the items are built on the calling
     * thread and only the open call goes to the server scheduler.
     */
    private void loadGroupSnapshots(ServerPlayer player, GDClaim claim, GDPlayerData playerData, ClaimSnapshotType type, String group) {
        // init menu
        final PaginatedGui GUI_CLAIM_SNAPSHOT_GROUP_LIST = Gui.paginated()
                .title(MessageCache.getInstance().LABEL_SNAPSHOT)
                .rows(3)
                .disableAllInteractions()
                .create();

        // The "listing" icon from this map styles every snapshot entry, so it has to be present in
        // the config.
        final Map<String, Icon> iconMap = playerData.getInventoryGui().getConfig().getIconMap("claimsnapshot");

        // set default action, used for disabled slots or unresolvable actions
        GUI_CLAIM_SNAPSHOT_GROUP_LIST.setDefaultClickAction(event -> {
            InventoryGui.processDefaultClickAction(event);
        });

        GUI_CLAIM_SNAPSHOT_GROUP_LIST.setOpenGuiAction(event -> {
            // Registered under "claimsnapshotgrouplist", separate from the group menu, so back
            // returns to the group menu.
            playerData.getInventoryGui().handleGuiOpenEvent(player, GUI_CLAIM_SNAPSHOT_GROUP_LIST, "claimsnapshotgrouplist");
        });

        // set close action, called when the gui is closed
        GUI_CLAIM_SNAPSHOT_GROUP_LIST.setCloseGuiAction(event -> {
            playerData.getInventoryGui().handleGuiCloseEvent(player, GUI_CLAIM_SNAPSHOT_GROUP_LIST);
        });

        // back button
        Icon icon = playerData.getInventoryGui().getBackIcon();
        ItemStack material = playerData.getInventoryGui().getIconMaterial(icon, ItemTypes.STONE);
        GUI_CLAIM_SNAPSHOT_GROUP_LIST.setItem(3, 1, ItemBuilder.from(material)
                .name(icon.getTitle())
                .flags(((GDIcon) icon).getItemFlags())
                .lore(icon.getLore())
                .glow(icon.isEnchanted()).asGuiItem(event -> {
                        playerData.getInventoryGui().prevMenu(player, GUI_CLAIM_SNAPSHOT_GROUP_LIST);
                    }));

        icon = playerData.getInventoryGui().getCurrentPageIcon();
        material = playerData.getInventoryGui().getIconMaterial(icon, ItemTypes.PAPER);
        // Works as in loadSnapshots: the stack size shows the page number and both arrow handlers
        // below update it.
        GuiItem pageItem = ItemBuilder.from(material)
                .name(icon.getTitle())
                .flags(((GDIcon) icon).getItemFlags())
                .lore(icon.getLore())
                .glow(icon.isEnchanted())
                .amount(GUI_CLAIM_SNAPSHOT_GROUP_LIST.getCurrentPageNum())
                .asGuiItem();

        icon = playerData.getInventoryGui().getPrevIcon();
        material = playerData.getInventoryGui().getIconMaterial(icon, ItemTypes.ARROW);
        GUI_CLAIM_SNAPSHOT_GROUP_LIST.setItem(3, 4, ItemBuilder.from(material)
                .name(icon.getTitle())
                .flags(((GDIcon) icon).getItemFlags())
                .lore(icon.getLore())
                .glow(icon.isEnchanted()).asGuiItem(event -> {
                    // The count is set before previous() and redrawn by update(), matching the
                    // order in the group menu.
                    pageItem.getItemStack().setQuantity(GUI_CLAIM_SNAPSHOT_GROUP_LIST.getPrevPageNum());
                    GUI_CLAIM_SNAPSHOT_GROUP_LIST.previous(); // Go to the previous page
                    GUI_CLAIM_SNAPSHOT_GROUP_LIST.update();
                }));

        GUI_CLAIM_SNAPSHOT_GROUP_LIST.setItem(3, 5, pageItem);

        icon = playerData.getInventoryGui().getNextIcon();
        material = playerData.getInventoryGui().getIconMaterial(icon, ItemTypes.ARROW);
        GUI_CLAIM_SNAPSHOT_GROUP_LIST.setItem(3, 6, ItemBuilder.from(material)
                .name(icon.getTitle())
                .flags(((GDIcon) icon).getItemFlags())
                .lore(icon.getLore())
                .glow(icon.isEnchanted()).asGuiItem(event -> {
                    // As with the previous arrow, the count changes first, then the page, then
                    // update() redraws.
                    pageItem.getItemStack().setQuantity(GUI_CLAIM_SNAPSHOT_GROUP_LIST.getNextPageNum());
                    GUI_CLAIM_SNAPSHOT_GROUP_LIST.next(); // Go to the next page
                    GUI_CLAIM_SNAPSHOT_GROUP_LIST.update();
                }));

        // A group missing from the admin, user or public map gives null, and the loop further
        // down then throws.
        final Map<String, ClaimSnapshot> snapshots;
        if (type == ClaimSnapshotTypes.ADMIN) {
            snapshots = BaseStorage.ADMIN_SNAPSHOTS.get(group);
        } else if (type == ClaimSnapshotTypes.USER) {
            snapshots = playerData.getClaimSnapshots().get(group);
        } else if (type == ClaimSnapshotTypes.PUBLIC) {
            snapshots = BaseStorage.PUBLIC_SNAPSHOTS.get(group);
        } else {
            // For the claim type the group is not used and every snapshot of the claim is listed.
            snapshots = claim.getSnapshots();
        }

        icon = iconMap.get("listing");
        material = playerData.getInventoryGui().getIconMaterial(icon, ItemTypes.STONE);

        Component remove = MessageCache.getInstance().INVENTORY_UI_SHIFT_RIGHT_REMOVE;

        // Built once and shared by all entries: the remove hint, then the listing icon's lore when
        // it is set.
        List<Component> lore = new ArrayList<>();
        lore.add(remove);
        if (icon.getLore() != null) {
            lore.add(icon.getLore());
        }
        // Entries follow the map's own iteration order, since no sorting is applied here, unlike
        // the claim branch of loadSnapshots.
        for (Map.Entry<String, ClaimSnapshot> mapEntry : snapshots.entrySet()) {
            final ClaimSnapshot snapshot = mapEntry.getValue();
            GUI_CLAIM_SNAPSHOT_GROUP_LIST.addItem(ItemBuilder.from(material)
                    .name(Component.text(snapshot.getName(), NamedTextColor.AQUA))
                    .flags(((GDIcon) icon).getItemFlags())
                    .glow(icon.isEnchanted())
                    .amount(icon.getQuantity())
                    .lore(lore)
                    .asGuiItem(event -> {
                        if (event instanceof ClickContainerEvent.Primary) {
                            // The primary click only sends the confirmation prompt; nothing is
                            // applied until the player clicks confirm in chat.
                            displayRestoreConfirmationConsumer(player, claim, mapEntry.getValue()).accept(player);
                        }
                        if (event instanceof ClickContainerEvent.Shift.Secondary) {
                            // Delete here passes both the group and the snapshot's name, so the
                            // delete call can look the snapshot up within that group.
                            displayDeleteConfirmationConsumer(player, claim, playerData, type, group, snapshot.getName()).accept(player);
                        }
                    }));
        }

        // Submitted as a task on the server scheduler so the menu opens on the server thread,
        // whichever thread built the items.
        Sponge.server().scheduler().submit(Task.builder().plugin(GDBootstrap.getInstance().pluginContainer).execute(() -> {
            GUI_CLAIM_SNAPSHOT_GROUP_LIST.open(player);
        }).build());
    }

    /**
     * Returns a consumer that, when run, sends a two-line chat prompt: the restore confirmation
     * message, then a green bracketed confirm label.
     */
    private Consumer<Subject> displayRestoreConfirmationConsumer(ServerPlayer src, Claim claim, ClaimSnapshot snapshot) {
        return confirm -> {
            final Component snapshotConfirmationText = Component.text().append(RalroLixPlugin.getInstance().messageData.getMessage("snapshot-restore-confirmation"))
                .append(Component.newline())
                .append(TextHelper.whiteOpenBracket)
                .append(MessageCache.getInstance().LABEL_CONFIRM.color(NamedTextColor.GREEN))
                .append(TextHelper.whiteCloseBracket)
                .clickEvent(ClickEvent.runCommand(GDCallbackHolder.getInstance().createCallbackRunCommand(src, createRestoreConfirmedConsumer(src, claim, snapshot), true)))
                .build();
            RalroLixPlugin.sendMessage(src, snapshotConfirmationText);
        };
    }

    /**
     * Runs only from the confirm callback: it applies the captured snapshot to the claim and then
     * reports the snapshot's name to src.
     */
    private Consumer<Subject> createRestoreConfirmedConsumer(ServerPlayer src, Claim claim, ClaimSnapshot snapshot) {
        return confirm -> {
            // The snapshot object is captured when the prompt is built, so a later change to the
            // map that held it does not change what is applied here.
            snapshot.apply(claim);
            final Component message = RalroLixPlugin.getInstance().messageData.getMessage("snapshot-restore-confirmed",
                    ImmutableMap.of(
                            "name", snapshot.getName()));
            RalroLixPlugin.sendMessage(src, message);
        };
    }

    /**
     * Builds the delete prompt; the type name is upper-cased for the "type" placeholder, so a type
     * named "user" shows as "USER".
     */
    private Consumer<Subject> displayDeleteConfirmationConsumer(ServerPlayer src, GDClaim claim, GDPlayerData playerData, ClaimSnapshotType type, String group, String snapshotName) {
        return confirm -> {
            final Component snapshotConfirmationText = Component.text().append(RalroLixPlugin.getInstance().messageData.getMessage("snapshot-delete-confirmation",
                    ImmutableMap.of(
                            "type",type.getName().toUpperCase(), "name", snapshotName)))
                .append(Component.newline())
                .append(TextHelper.whiteOpenBracket)
                .append(MessageCache.getInstance().LABEL_CONFIRM.color(NamedTextColor.GREEN))
                .append(TextHelper.whiteCloseBracket)
                .clickEvent(ClickEvent.runCommand(GDCallbackHolder.getInstance().createCallbackRunCommand(src, createDeleteConfirmedConsumer(src, claim, playerData, type, group, snapshotName), true)))
                .build();
            RalroLixPlugin.sendMessage(src, snapshotConfirmationText);
        };
    }

    /**
     * Performs the delete after confirmation and always sends the "snapshot-deleted" message
     * afterwards, whatever the delete call did.
     */
    private Consumer<Subject> createDeleteConfirmedConsumer(ServerPlayer src, GDClaim claim, GDPlayerData playerData, ClaimSnapshotType type, String group, String snapshotName) {
        return confirm -> {
            // Each delete call is passed the original group, which can be null.
            if (type == ClaimSnapshotTypes.ADMIN) {
                RalroLix.getCore().deleteAdminClaimSnapshot(group, snapshotName);
            } else if (type == ClaimSnapshotTypes.CLAIM) {
                claim.deleteSnapshot(snapshotName);
            } else if (type == ClaimSnapshotTypes.PUBLIC) {
                RalroLix.getCore().deletePublicClaimSnapshot(group, snapshotName);
            } else {
                playerData.deleteSnapshot(group, snapshotName);
            }
            final Component message = RalroLixPlugin.getInstance().messageData.getMessage("snapshot-deleted",
                    ImmutableMap.of(
                            "name", snapshotName));
            RalroLixPlugin.sendMessage(src, message);
        };
    }

    /**
     * Removes a whole group entry from the map that matches the type; returnCommand and src are
     * accepted but not read in the body.
     */
    private Consumer<Subject> createRemoveGroupConsumer(ServerPlayer src, GDClaim claim, GDPlayerData playerData, ClaimSnapshotType type, Component returnCommand, String group) {
        return consumer -> {
            String snapshotGroup = group;
            // A null group is mapped to the key "_root_" before removal, so a call without a group
            // targets that key.
            if (snapshotGroup == null) {
                snapshotGroup = "_root_";
            }
            if (type == ClaimSnapshotTypes.ADMIN) {
                BaseStorage.ADMIN_SNAPSHOTS.remove(snapshotGroup);
            } else if (type == ClaimSnapshotTypes.CLAIM) {
                // For the claim type the group string is used as a key straight into the claim's
                // snapshot map.
                claim.getSnapshots().remove(snapshotGroup);
            } else if (type == ClaimSnapshotTypes.PUBLIC) {
                BaseStorage.PUBLIC_SNAPSHOTS.remove(snapshotGroup);
            } else {
                playerData.getClaimSnapshots().remove(snapshotGroup);
            }
        };
    }

    /**
     * Deletes one snapshot just like createDeleteConfirmedConsumer, but instead of sending a
     * message it reopens the listing.
     */
    private Consumer<Subject> createRemoveSnapshotConsumer(ServerPlayer src, GDClaim claim, GDPlayerData playerData, ClaimSnapshotType type, String group, String snapshotName) {
        return consumer -> {
            if (type == ClaimSnapshotTypes.ADMIN) {
                RalroLix.getCore().deleteAdminClaimSnapshot(group, snapshotName);
            } else if (type == ClaimSnapshotTypes.CLAIM) {
                claim.deleteSnapshot(snapshotName);
            } else if (type == ClaimSnapshotTypes.PUBLIC) {
                RalroLix.getCore().deletePublicClaimSnapshot(group, snapshotName);
            } else {
                playerData.deleteSnapshot(group, snapshotName);
            }
            // loadSnapshots builds and opens a new menu, so the listing shown afterwards reflects
            // the state after the delete.
            loadSnapshots(src, claim, playerData, type);
        };
    }

    /**
     * Returns true when the player may create a snapshot of the given type, and on refusal also
     * sends the "snapshot-create-permission" message naming the type.
     */
    private boolean checkSnapshotCreatePermission(GDClaim claim, ServerPlayer player, GDPlayerData playerData, ClaimSnapshotType type) {
        boolean hasCreatePermission = true;
        // Players who can ignore this claim skip every check below and get true.
        if (!playerData.canIgnoreClaim(claim)) {
            int currentSnapshotCount = 0;
            // The count totals the snapshots in every group of this player's user snapshot map;
            // for example, groups of 2 and 3 give 5. The claim and user limits below are both
            // compared against this total.
            for (Map.Entry<String, Map<String, ClaimSnapshot>> mapEntry : playerData.getClaimSnapshots().entrySet()) {
                currentSnapshotCount += mapEntry.getValue().size();
            }
            if (type == ClaimSnapshotTypes.ADMIN) {
                if (!player.hasPermission("ralrolix.advanced.admin.snapshot.create.admin")) {
                    hasCreatePermission = false;
                }
            } else if (type == ClaimSnapshotTypes.CLAIM) {
                if (!player.hasPermission("ralrolix.advanced.user.snapshot.create.claim")) {
                    hasCreatePermission = false;
                } else {
                    // The limit comes from the MAX_SNAPSHOT_CLAIM option as resolved for this
                    // player and claim.
                    final int snapshotCreateLimit = GDPermissionManager.getInstance().getInternalOptionValue(TypeToken.get(Integer.class), player, Options.MAX_SNAPSHOT_CLAIM, claim);
                    // A negative limit refuses creation outright.
                    if (snapshotCreateLimit < 0) {
                        hasCreatePermission = false;
                    } else if (snapshotCreateLimit > 0 && currentSnapshotCount + 1 > snapshotCreateLimit) {
                        hasCreatePermission = false;
                    }
                }
            } else if (type == ClaimSnapshotTypes.PUBLIC) {
                // Admin and public types need only their permission node; no count or limit
                // applies to them.
                if (!player.hasPermission("ralrolix.advanced.admin.snapshot.create.public")) {
                    hasCreatePermission = false;
                }
            } else if (type == ClaimSnapshotTypes.USER) {
                if (!player.hasPermission("ralrolix.advanced.user.snapshot.create.user")) {
                    hasCreatePermission = false;
                } else {
                    // Same rules as the claim type, but the limit comes from MAX_SNAPSHOT_USER.
                    final int snapshotCreateLimit = GDPermissionManager.getInstance().getInternalOptionValue(TypeToken.get(Integer.class), player, Options.MAX_SNAPSHOT_USER, claim);
                    if (snapshotCreateLimit < 0) {
                        hasCreatePermission = false;
                    } else if (snapshotCreateLimit > 0 && currentSnapshotCount + 1 > snapshotCreateLimit) {
                        hasCreatePermission = false;
                    }
                }
            }

            // Any type not matched above keeps hasCreatePermission true and skips this message.
            if (!hasCreatePermission) {
                final Component message = RalroLixPlugin.getInstance().messageData.getMessage("snapshot-create-permission",
                        ImmutableMap.of(
                                "type", type.getName()));
                RalroLixPlugin.sendMessage(player, message);
                return false;
            }
        }

        // Reached both for players who ignore the claim and for players who passed every check.
        return true;
    }
}
