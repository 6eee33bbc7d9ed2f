/*
 * Builds and opens a two-row chest menu showing who is trusted in a claim at each of four levels,
 * one item per level whose lore lists the trusted players by name. Icons for the levels are looked
 * up in the "flag" icon map under the same keys as TRUST_TYPES, and the title comes from the
 * "playerinfo" map. A back button sits in the second row's first slot. The trust items carry no
 * click action of their own, so clicks on them get only the default click action; open, close and
 * back go through the player's InventoryGui.
 */
package com.ralrolix.gui.inventory;

import com.google.common.collect.ImmutableMap;
import com.ralrolix.GDBootstrap;
import com.ralrolix.GDPlayerData;
import com.ralrolix.api.claim.TrustType;
import com.ralrolix.api.claim.TrustTypes;
import com.ralrolix.api.gui.Icon;
import com.ralrolix.cache.MessageCache;
import com.ralrolix.cache.PermissionHolderCache;
import com.ralrolix.claim.GDClaim;
import com.ralrolix.gui.GDIcon;
import com.ralrolix.lib.kyori.adventure.text.Component;
import com.ralrolix.lib.kyori.adventure.text.format.NamedTextColor;
import com.ralrolix.lib.kyori.adventure.text.format.TextDecoration;
import com.ralrolix.lib.triumphteam.gui.builder.item.ItemBuilder;
import com.ralrolix.lib.triumphteam.gui.guis.BaseGui;
import com.ralrolix.lib.triumphteam.gui.guis.Gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.spongepowered.api.Sponge;
import org.spongepowered.api.entity.living.player.server.ServerPlayer;
import org.spongepowered.api.item.ItemTypes;
import org.spongepowered.api.item.inventory.ItemStack;
import org.spongepowered.api.scheduler.Task;

/**
 * One item per trust type, with the names of the players trusted at that level as lore. The items
 * reuse the trust tab icons of the flag menu.
 */
public class InventoryGuiTrust {

    /**
     * The keys double as icon names in the "flag" icon map; ImmutableMap keeps insertion order, so
     * the items appear as accessor, container, builder, manager.
     */
    private static final Map<String, TrustType> TRUST_TYPES = ImmutableMap.of(
            "accessor", TrustTypes.ACCESSOR,
            "container", TrustTypes.CONTAINER,
            "builder", TrustTypes.BUILDER,
            "manager", TrustTypes.MANAGER);

    /**
     * The last argument is empty at the only call site (the player info menu) and is not read.
     */
    public void loadMenu(ServerPlayer player, GDClaim claim, GDPlayerData playerData, String option) {
        final InventoryGui inventoryGui = playerData.getInventoryGui();
        // Two rows are enough, because the four trust items and the back button take five of 18
        // slots.
        final BaseGui GUI_TRUST = Gui.gui()
                .title(inventoryGui.getConfig().getIconMap("playerinfo").get("trust").getTitle())
                .rows(2)
                .create();
        GUI_TRUST.setDefaultClickAction(event -> InventoryGui.processDefaultClickAction(event));
        GUI_TRUST.setOpenGuiAction(event -> {
            inventoryGui.handleGuiOpenEvent(player, GUI_TRUST, "trust");
        });
        GUI_TRUST.setCloseGuiAction(event -> {
            inventoryGui.handleGuiCloseEvent(player, GUI_TRUST);
        });

        final Icon backIcon = inventoryGui.getBackIcon();
        final ItemStack backMaterial = inventoryGui.getIconMaterial(backIcon, ItemTypes.STONE);
        // The back button goes at row 2, column 1 (slot 9), and is placed first so addItem puts
        // the trust items in slots 0 to 3.
        GUI_TRUST.setItem(2, 1, ItemBuilder.from(backMaterial).name(backIcon.getTitle()).flags(((GDIcon) backIcon).getItemFlags())
            .lore(backIcon.getLore())
            .glow(backIcon.isEnchanted())
            .asGuiItem(event -> {
                inventoryGui.prevMenu(player, GUI_TRUST);
            }));

        final Map<String, Icon> iconMap = inventoryGui.getConfig().getIconMap("flag");
        for (Map.Entry<String, TrustType> entry : TRUST_TYPES.entrySet()) {
            final List<Component> names = new ArrayList<>();
            // Each trusted UUID is resolved through the holder cache to its friendly name, shown
            // gray and non-italic; a user not yet cached is created by getOrCreateUser.
            for (UUID uuid : claim.getUserTrusts(entry.getValue())) {
                names.add(Component.text(PermissionHolderCache.getInstance().getOrCreateUser(uuid).getFriendlyName(), NamedTextColor.GRAY)
                        .decoration(TextDecoration.ITALIC, false));
            }
            // With nobody trusted at this level, the lore holds the single "none" label, so no
            // item shows an empty lore.
            if (names.isEmpty()) {
                names.add(MessageCache.getInstance().LABEL_NONE.color(NamedTextColor.GRAY).decoration(TextDecoration.ITALIC, false));
            }
            // The flag icon map must hold an entry for each of the four keys; a missing one leaves
            // icon null and the lines after it fail.
            final Icon icon = iconMap.get(entry.getKey());
            // PLAYER_HEAD is the fallback material passed to getIconMaterial for this icon.
            final ItemStack material = inventoryGui.getIconMaterial(icon, ItemTypes.PLAYER_HEAD);
            GUI_TRUST.addItem(ItemBuilder.from(material).name(icon.getTitle()).flags(((GDIcon) icon).getItemFlags())
                .glow(icon.isEnchanted())
                .lore(names)
                .asGuiItem());
        }

        // Opening runs as a task on the server scheduler, after every item has been added.
        Sponge.server().scheduler().submit(Task.builder().plugin(GDBootstrap.getInstance().pluginContainer).execute(() -> GUI_TRUST.open(player)).build());
    }
}
