/*
 * Builds and opens a chest menu listing claims for a player: one grass-block item per claim, named
 * by its display name or a fallback, with its type as lore, plus a back button in the second row's
 * first slot. Open and close events go to the player's InventoryGui. That object also supplies the
 * icons, the back navigation and the claim info menu that a click opens. The menu is opened
 * through the server scheduler once every item is placed.
 */
package com.ralrolix.gui.inventory;

import com.ralrolix.GDBootstrap;
import com.ralrolix.GDPlayerData;
import com.ralrolix.api.claim.Claim;
import com.ralrolix.api.gui.Icon;
import com.ralrolix.claim.GDClaim;
import com.ralrolix.gui.GDIcon;
import com.ralrolix.lib.kyori.adventure.text.Component;
import com.ralrolix.lib.kyori.adventure.text.format.NamedTextColor;
import com.ralrolix.lib.kyori.adventure.text.format.TextDecoration;
import com.ralrolix.lib.triumphteam.gui.builder.item.ItemBuilder;
import com.ralrolix.lib.triumphteam.gui.guis.BaseGui;
import com.ralrolix.lib.triumphteam.gui.guis.Gui;
import com.ralrolix.permission.GDPermissionUser;

import java.util.List;

import org.spongepowered.api.Sponge;
import org.spongepowered.api.entity.living.player.server.ServerPlayer;
import org.spongepowered.api.item.ItemTypes;
import org.spongepowered.api.item.inventory.ItemStack;
import org.spongepowered.api.scheduler.Task;

/**
 * One item per claim given: the claim's name as title, its type as lore. A click opens the claim
 * info menu of that claim.
 */
public class InventoryGuiClaimList {

    /**
     * The three flags are false at the only call site (the claim menu), so the list shows the
     * given claims as they are.
     */
    public void loadMenu(ServerPlayer player, List<? extends Claim> claims, GDPermissionUser user, boolean option1, boolean option2, boolean option3) {
        final GDPlayerData playerData = user.getInternalPlayerData();
        // The row count for the menu built next is (claims + 9) / 9, kept between 2 and 6: 9
        // claims give 2 rows, 18 give 3, and 45 or more give the cap of 6, where at most 53 claims
        // fit beside the back button.
        final InventoryGui inventoryGui = playerData.getInventoryGui();
        // Two rows as a rule; more only when the claims and the back button do not fit.
        final BaseGui GUI_CLAIM_LIST = Gui.gui()
                .title(inventoryGui.getConfig().getIconMap("claim").get("list").getTitle())
                .rows(Math.min(6, Math.max(2, (claims.size() + 9) / 9)))
                .create();
        GUI_CLAIM_LIST.setDefaultClickAction(event -> InventoryGui.processDefaultClickAction(event));
        GUI_CLAIM_LIST.setOpenGuiAction(event -> {
            inventoryGui.handleGuiOpenEvent(player, GUI_CLAIM_LIST, "claimlist");
        });
        GUI_CLAIM_LIST.setCloseGuiAction(event -> {
            inventoryGui.handleGuiCloseEvent(player, GUI_CLAIM_LIST);
        });

        final Icon backIcon = inventoryGui.getBackIcon();
        final ItemStack backMaterial = inventoryGui.getIconMaterial(backIcon, ItemTypes.STONE);
        // The back button is placed before the claims, so addItem fills the free slots around it:
        // claims take slots 0 to 8, then continue from slot 10.
        GUI_CLAIM_LIST.setItem(2, 1, ItemBuilder.from(backMaterial).name(backIcon.getTitle()).flags(((GDIcon) backIcon).getItemFlags())
            .lore(backIcon.getLore())
            .glow(backIcon.isEnchanted())
            .asGuiItem(event -> {
                inventoryGui.prevMenu(player, GUI_CLAIM_LIST);
            }));

        for (Claim listedClaim : claims) {
            // Every claim passed in must be a GDClaim; any other Claim implementation fails this
            // cast.
            final GDClaim claim = (GDClaim) listedClaim;
            // The title falls back from the display name to the friendly identifier and then to
            // the UUID text, the last two in gold; italics are switched off because custom item
            // names otherwise render italic.
            final Component name = claim.getDisplayNameComponent()
                    .orElse(Component.text(claim.getFriendlyIdentifier() != null ? claim.getFriendlyIdentifier() : claim.getUniqueId().toString(), NamedTextColor.GOLD));
            GUI_CLAIM_LIST.addItem(ItemBuilder.from(ItemTypes.GRASS_BLOCK)
                .name(name.decoration(TextDecoration.ITALIC, false))
                .lore(InventoryGuiClaimInfo.getLoreLine("claiminfo-ui-type", claim.getType().getName()))
                .asGuiItem(event -> {
                    // Cancelling keeps the clicked item from being taken out of the menu.
                    event.setCancelled(true);
                    inventoryGui.INVENTORY_GUI_CLAIMINFO.loadMenu(player, claim, playerData);
                }));
        }

        // Opening runs as a task on the server scheduler, so it happens on a later tick rather
        // than inside this call.
        Sponge.server().scheduler().submit(Task.builder().plugin(GDBootstrap.getInstance().pluginContainer).execute(() -> GUI_CLAIM_LIST.open(player)).build());
    }
}
