package com.ralrolix.gui.inventory;

import com.google.common.collect.ImmutableMap;
import com.ralrolix.GDBootstrap;
import com.ralrolix.GDPlayerData;
import com.ralrolix.RalroLixPlugin;
import com.ralrolix.api.claim.ClaimGroup;
import com.ralrolix.api.gui.Icon;
import com.ralrolix.claim.GDClaim;
import com.ralrolix.command.CommandHelper;
import com.ralrolix.gui.GDIcon;
import com.ralrolix.lib.kyori.adventure.text.Component;
import com.ralrolix.lib.kyori.adventure.text.format.NamedTextColor;
import com.ralrolix.lib.kyori.adventure.text.format.TextDecoration;
import com.ralrolix.lib.triumphteam.gui.builder.item.ItemBuilder;
import com.ralrolix.lib.triumphteam.gui.guis.BaseGui;
import com.ralrolix.lib.triumphteam.gui.guis.Gui;
import com.ralrolix.storage.BaseStorage;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.spongepowered.api.Sponge;
import org.spongepowered.api.entity.living.player.server.ServerPlayer;
import org.spongepowered.api.item.ItemTypes;
import org.spongepowered.api.item.inventory.ItemStack;
import org.spongepowered.api.scheduler.Task;

/**
 * Lists the admin claim groups by name. The claim's current group glows; a click on it leaves
 * the group, a click on any other joins it. Both go through the group commands, whose chat
 * confirmation opens the confirm menu for inventory players.
 */
public class InventoryGuiClaimGroup {

    public void loadMenu(ServerPlayer player, GDClaim claim, GDPlayerData playerData) {
        final InventoryGui inventoryGui = playerData.getInventoryGui();
        final List<ClaimGroup> groups = new ArrayList<>(new TreeMap<>(BaseStorage.ADMIN_CLAIMGROUPS_BY_NAME).values());
        // Two rows as a rule; more only when the groups and the back button do not fit.
        final BaseGui GUI_CLAIM_GROUP = Gui.gui()
                .title(inventoryGui.getConfig().getIconMap("claim").get("claimgroup").getTitle())
                .rows(Math.min(6, Math.max(2, (groups.size() + 9) / 9)))
                .create();
        GUI_CLAIM_GROUP.setDefaultClickAction(event -> InventoryGui.processDefaultClickAction(event));
        GUI_CLAIM_GROUP.setOpenGuiAction(event -> {
            inventoryGui.handleGuiOpenEvent(player, GUI_CLAIM_GROUP, "claimgroup");
        });
        GUI_CLAIM_GROUP.setCloseGuiAction(event -> {
            inventoryGui.handleGuiCloseEvent(player, GUI_CLAIM_GROUP);
        });

        final Icon backIcon = inventoryGui.getBackIcon();
        final ItemStack backMaterial = inventoryGui.getIconMaterial(backIcon, ItemTypes.STONE);
        GUI_CLAIM_GROUP.setItem(2, 1, ItemBuilder.from(backMaterial).name(backIcon.getTitle()).flags(((GDIcon) backIcon).getItemFlags())
            .lore(backIcon.getLore())
            .glow(backIcon.isEnchanted())
            .asGuiItem(event -> {
                inventoryGui.prevMenu(player, GUI_CLAIM_GROUP);
            }));

        final ClaimGroup currentGroup = claim.getClaimGroup();
        for (ClaimGroup group : groups) {
            final boolean joined = currentGroup != null && currentGroup.getUniqueId().equals(group.getUniqueId());
            // The claim is named by its unique id, so the command acts on this claim and not on
            // the one the player stands in.
            final String command = joined ? "gd claimgroup admin unjoin" : "gd claimgroup admin join";
            final String arguments = joined ? claim.getUniqueId().toString() : group.getName() + " " + claim.getUniqueId();
            GUI_CLAIM_GROUP.addItem(ItemBuilder.from(ItemTypes.CHEST)
                .name(Component.text(group.getName(), joined ? NamedTextColor.GREEN : NamedTextColor.GOLD).decoration(TextDecoration.ITALIC, false))
                .lore(RalroLixPlugin.getInstance().messageData.getMessage(joined ? "claimgroup-ui-click-unjoin" : "claimgroup-ui-click-join",
                        ImmutableMap.of("group", group.getName())).decoration(TextDecoration.ITALIC, false))
                .glow(joined)
                .asGuiItem(event -> {
                    event.setCancelled(true);
                    CommandHelper.createCommandConsumer(player, command, arguments).accept(player);
                }));
        }

        Sponge.server().scheduler().submit(Task.builder().plugin(GDBootstrap.getInstance().pluginContainer).execute(() -> GUI_CLAIM_GROUP.open(player)).build());
    }
}
