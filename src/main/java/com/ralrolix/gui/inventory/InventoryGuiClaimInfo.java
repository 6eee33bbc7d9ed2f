/*
 * Builds and opens a two-row menu describing one claim. loadMenu registers the menu's open and
 * close handlers with the player's InventoryGui under the id "claiminfo", sets the shared back
 * icon at row 2, column 1 to return to the previous menu, then adds the info item. Each lore line
 * of that item comes from a message key, filled in through getLoreLine. Opening is handed to the
 * server scheduler as a task of this plug-in instead of happening inside the call.
 */
package com.ralrolix.gui.inventory;

import com.google.common.collect.ImmutableMap;
import com.ralrolix.GDBootstrap;
import com.ralrolix.GDPlayerData;
import com.ralrolix.RalroLixPlugin;
import com.ralrolix.api.gui.Icon;
import com.ralrolix.cache.MessageCache;
import com.ralrolix.claim.GDClaim;
import com.ralrolix.gui.GDIcon;
import com.ralrolix.lib.kyori.adventure.text.Component;
import com.ralrolix.lib.kyori.adventure.text.format.TextDecoration;
import com.ralrolix.lib.triumphteam.gui.builder.item.ItemBuilder;
import com.ralrolix.lib.triumphteam.gui.guis.BaseGui;
import com.ralrolix.lib.triumphteam.gui.guis.Gui;

import java.util.ArrayList;
import java.util.List;

import org.spongepowered.api.Sponge;
import org.spongepowered.api.entity.living.player.server.ServerPlayer;
import org.spongepowered.api.item.ItemTypes;
import org.spongepowered.api.item.inventory.ItemStack;
import org.spongepowered.api.scheduler.Task;

/**
 * One item whose lore holds the claim's name, type, owner, greeting and group. It uses the
 * claim menu's info icon for its title and material.
 */
public class InventoryGuiClaimInfo {

    public void loadMenu(ServerPlayer player, GDClaim claim, GDPlayerData playerData) {
        final InventoryGui inventoryGui = playerData.getInventoryGui();
        // This icon supplies both the menu title and the info item, and comes from the "claim"
        // menu map under "info".
        final Icon infoIcon = inventoryGui.getConfig().getIconMap("claim").get("info");
        final BaseGui GUI_CLAIM_INFO = Gui.gui()
                .title(infoIcon.getTitle())
                .rows(2)
                .create();
        GUI_CLAIM_INFO.setDefaultClickAction(event -> InventoryGui.processDefaultClickAction(event));
        GUI_CLAIM_INFO.setOpenGuiAction(event -> {
            inventoryGui.handleGuiOpenEvent(player, GUI_CLAIM_INFO, "claiminfo");
        });
        GUI_CLAIM_INFO.setCloseGuiAction(event -> {
            inventoryGui.handleGuiCloseEvent(player, GUI_CLAIM_INFO);
        });

        final Icon backIcon = inventoryGui.getBackIcon();
        final ItemStack backMaterial = inventoryGui.getIconMaterial(backIcon, ItemTypes.STONE);
        // The cast is needed because only GDIcon exposes its item flags.
        GUI_CLAIM_INFO.setItem(2, 1, ItemBuilder.from(backMaterial).name(backIcon.getTitle()).flags(((GDIcon) backIcon).getItemFlags())
            .lore(backIcon.getLore())
            .glow(backIcon.isEnchanted())
            .asGuiItem(event -> {
                inventoryGui.prevMenu(player, GUI_CLAIM_INFO);
            }));

        // Missing values (no name, greeting or group) show the "none" label.
        final Component none = MessageCache.getInstance().LABEL_NONE;
        // Name order: the claim's display name, else its friendly identifier as plain text, else
        // the "none" label.
        final Component name = claim.getDisplayNameComponent()
                .orElse(claim.getFriendlyIdentifier() != null ? Component.text(claim.getFriendlyIdentifier()) : none);
        final Component greeting = claim.getInternalClaimData().getGreeting();
        final List<Component> lore = new ArrayList<>();
        lore.add(getLoreLine("claiminfo-ui-name", name));
        // The type and owner are passed as they are, since getLoreLine accepts any object as the
        // value.
        lore.add(getLoreLine("claiminfo-ui-type", claim.getType().getName()));
        lore.add(getLoreLine("claiminfo-ui-owner", claim.getOwnerName()));
        lore.add(getLoreLine("claiminfo-ui-greeting", greeting != null ? greeting : none));
        lore.add(getLoreLine("claiminfo-ui-group", claim.getClaimGroup() != null ? claim.getClaimGroup().getName() : none));

        final ItemStack material = inventoryGui.getIconMaterial(infoIcon, ItemTypes.BOOK);
        // The info item has no click action of its own, so clicks on it reach only the menu's
        // default click action.
        GUI_CLAIM_INFO.addItem(ItemBuilder.from(material).name(infoIcon.getTitle()).flags(((GDIcon) infoIcon).getItemFlags())
            .glow(infoIcon.isEnchanted())
            .lore(lore)
            .asGuiItem());

        // The menu opens when the scheduled task runs, not during loadMenu; the open handler
        // registered above fires at that point.
        Sponge.server().scheduler().submit(Task.builder().plugin(GDBootstrap.getInstance().pluginContainer).execute(() -> GUI_CLAIM_INFO.open(player)).build());
    }

    /**
     * Each key has one placeholder, {value}; italics are turned off as in the player info menu.
     */
    static Component getLoreLine(String key, Object value) {
        // ImmutableMap.of rejects a null value, which is why callers replace missing values with
        // the "none" label before calling. The method is package-private and static, so other
        // menus in this package can build lines the same way.
        return RalroLixPlugin.getInstance().messageData.getMessage(key, ImmutableMap.of("value", value)).decoration(TextDecoration.ITALIC, false);
    }
}
