/*
 * Builds a two-row chest menu that shows a player's claim limits, claim blocks, tax and economy
 * figures. It adds a back button and, when a claim is given, a button that opens the trust menu.
 * loadMenu creates the GUI, connects its open, close and default-click handlers to the player's
 * InventoryGui, and places the back icon at once. It then hands the rest of the work to the plugin
 * executor. That background task gathers the player's claims, builds the info icon's lore lines in
 * a fixed order, adds the info and optional trust items, and then submits a server task that opens
 * the menu for the player.
 */
package com.ralrolix.gui.inventory;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.ralrolix.GDBootstrap;
import com.ralrolix.GDPlayerData;
import com.ralrolix.RalroLixPlugin;
import com.ralrolix.api.claim.Claim;
import com.ralrolix.api.claim.ClaimBlockSystem;
import com.ralrolix.api.claim.ClaimTypes;
import com.ralrolix.api.gui.Icon;
import com.ralrolix.api.permission.option.Options;
import com.ralrolix.cache.MessageCache;
import com.ralrolix.claim.GDClaim;
import com.ralrolix.configuration.MessageConfig;
import com.ralrolix.gui.GDIcon;
import com.ralrolix.internal.util.NMSUtil;
import com.ralrolix.lib.geantyref.TypeToken;
import com.ralrolix.lib.kyori.adventure.text.Component;
import com.ralrolix.lib.kyori.adventure.text.format.NamedTextColor;
import com.ralrolix.lib.kyori.adventure.text.format.TextDecoration;
import com.ralrolix.lib.triumphteam.gui.builder.item.ItemBuilder;
import com.ralrolix.lib.triumphteam.gui.guis.BaseGui;
import com.ralrolix.lib.triumphteam.gui.guis.Gui;
import com.ralrolix.permission.GDPermissionManager;
import com.ralrolix.storage.BaseStorage;
import com.ralrolix.text.TextHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.spongepowered.api.Sponge;
import org.spongepowered.api.entity.living.player.server.ServerPlayer;
import org.spongepowered.api.item.ItemTypes;
import org.spongepowered.api.item.inventory.ItemStack;
import org.spongepowered.api.scheduler.Task;

/**
 * Has no fields, so every loadMenu call builds a fresh Gui and shares nothing between calls.
 */
public class InventoryGuiPlayer {

    /**
     * The claim may be null, in which case no trust button is added and no current tax rate line
     * is shown. The method returns before the menu is filled, because the lore, the info item and
     * the opening all happen later on other threads.
     */
    public void loadMenu(ServerPlayer player, GDClaim claim, GDPlayerData playerData) {
        final BaseGui GUI_MAIN_PLAYER = Gui.gui()
                .title(MessageCache.getInstance().LABEL_PLAYER)
                .rows(2)
                .create();
        // Icons for this menu are configured under "playerinfo". Only the "info" and "trust" keys
        // are read from this map further down.
        final Map<String, Icon> iconMap = playerData.getInventoryGui().getConfig().getIconMap("playerinfo");

        // Any click that an item's own action does not handle goes to the default handler shared
        // with the other inventory menus.
        GUI_MAIN_PLAYER.setDefaultClickAction(event -> InventoryGui.processDefaultClickAction(event));
        GUI_MAIN_PLAYER.setOpenGuiAction(event -> {
            // The menu is registered under the name "main_player" when it opens, so InventoryGui
            // can track which menu the player is viewing. The close handler below reports the
            // matching close.
            playerData.getInventoryGui().handleGuiOpenEvent(player, GUI_MAIN_PLAYER, "main_player");
        });
        GUI_MAIN_PLAYER.setCloseGuiAction(event -> {
            playerData.getInventoryGui().handleGuiCloseEvent(player, GUI_MAIN_PLAYER);
        });
    
        final Icon backIcon = playerData.getInventoryGui().getBackIcon();
        final ItemStack backMaterial = playerData.getInventoryGui().getIconMaterial(backIcon, ItemTypes.STONE);
        // The back button sits at row 2, column 1 and falls back to stone if its icon has no
        // material. Later items are added with addItem, which fills the next free slots, so they
        // go into the top row before this fixed slot.
        GUI_MAIN_PLAYER.setItem(2, 1, ItemBuilder.from(backMaterial).name(backIcon.getTitle()).flags(((GDIcon) backIcon).getItemFlags())
            .lore(backIcon.getLore())
            .glow(backIcon.isEnchanted())
            .asGuiItem(event -> {
                // Returns the player to whichever menu InventoryGui recorded before this one.
                playerData.getInventoryGui().prevMenu(player, GUI_MAIN_PLAYER);
            }));

        // Lore is built off the main thread; the menu is opened back on the server scheduler
        RalroLixPlugin.getInstance().executor.execute(() -> {
            // With global player storage, every claim the player owns is counted. Otherwise only
            // claims in the player's current world are counted. The size of this list is the claim
            // count shown below.
            final boolean useGlobalData = BaseStorage.USE_GLOBAL_PLAYER_STORAGE;
            final List<Claim> claimList = new ArrayList<>();
            for (Claim playerClaim : playerData.getInternalClaims()) {
                if (useGlobalData) {
                    claimList.add(playerClaim);
                } else if (playerClaim.getWorldUniqueId().equals(player.world().uniqueId())){
                    claimList.add(playerClaim);
                }
            }

            // These default heights are used only to decide whether the claim level range is worth
            // showing.
            final int defaultMinWorldHeight = NMSUtil.getInstance().getDefaultWorldMinHeight();
            final int defaultWorldHeight = NMSUtil.getInstance().getDefaultWorldMaxHeight();
            // Converts remaining claim blocks into chunks. The area system uses 256 blocks per
            // chunk (16x16), and the volume system uses 65536. For example, 1000 remaining blocks
            // under the area system gives 3.90625 chunks.
            final double claimableChunks = RalroLixPlugin.CLAIM_BLOCK_SYSTEM == ClaimBlockSystem.VOLUME 
                    ? playerData.getRemainingClaimBlocks() / 65536.0 : playerData.getRemainingClaimBlocks() / 256.0;
            // The total is initial plus accrued plus bonus blocks, not what remains. For example,
            // 100 + 50 + 25 gives "175". It is built here but added near the end of the block
            // section.
            final Component totalBlockText = MessageConfig.MESSAGE_DATA.getMessage("playerinfo-ui-block-total", ImmutableMap.of(
                    "amount", String.valueOf((playerData.getInitialClaimBlocks() + playerData.getAccruedClaimBlocks() + playerData.getBonusClaimBlocks()))));
            // Rounds to two decimals by scaling up, rounding and scaling down. For example,
            // 3.90625 becomes 390.625, then 391, then 3.91.
            final Component totalClaimableChunkText = MessageConfig.MESSAGE_DATA.getMessage("playerinfo-ui-chunk-total", ImmutableMap.of(
                    "amount", String.valueOf((Math.round(claimableChunks * 100.0) / 100.0))));
            final Component totalClaimText = MessageConfig.MESSAGE_DATA.getMessage("playerinfo-ui-claim-total", ImmutableMap.of(
                    "amount", claimList.size(),
                    "block_amount", playerData.getTotalClaimsCost()));
            final List<Component> loreComponents = Lists.newArrayList();

            final int townLimit = playerData.getCreateClaimLimit(ClaimTypes.TOWN);
            final int basicLimit = playerData.getCreateClaimLimit(ClaimTypes.BASIC);
            final int subLimit = playerData.getCreateClaimLimit(ClaimTypes.SUBDIVISION);
            // A negative creation limit is shown as the infinity sign. For example, -1 shows as
            // "∞" and 5 shows as "5".
            final String townLimitText = townLimit < 0 ? "\u221e" : String.valueOf(townLimit);
            final String basicLimitText = basicLimit < 0 ? "\u221e" : String.valueOf(basicLimit);
            final String subLimitText = subLimit < 0 ? "\u221e" : String.valueOf(subLimit);
            final Component claimCreateLimits = MessageConfig.MESSAGE_DATA.getMessage("playerinfo-ui-claim-creation-limit", ImmutableMap.of(
                    "basic_limit", basicLimitText,
                    "sub_limit", subLimitText,
                    "town_limit", townLimitText));
            // Every lore line has italics turned off explicitly, because Minecraft draws item lore
            // in italics by default.
            loreComponents.add(claimCreateLimits.decoration(TextDecoration.ITALIC, false));

            int minClaimLevel = playerData.getMinClaimLevel();
            int maxClaimLevel = playerData.getMaxClaimLevel();
            // The level range is shown when either bound differs from the world's default minimum
            // or maximum height.
            if (minClaimLevel != defaultMinWorldHeight || maxClaimLevel != defaultWorldHeight) {
                final Component minMaxLevelText = MessageConfig.MESSAGE_DATA.getMessage("playerinfo-ui-claim-level", ImmutableMap.of(
                        "level", playerData.getMinClaimLevel() + "-" + playerData.getMaxClaimLevel()));
                loreComponents.add(minMaxLevelText.decoration(TextDecoration.ITALIC, false));
            }
            // Only the basic-claim return ratio is checked, and the line appears only when the
            // ratio is not exactly 1.
            final double abandonReturnRatio = playerData.getAbandonedReturnRatio(ClaimTypes.BASIC);
            if (abandonReturnRatio != 1) {
                final Component abandonRatioText = MessageConfig.MESSAGE_DATA.getMessage("playerinfo-ui-abandon-return-ratio", ImmutableMap.of(
                        "ratio", String.valueOf(playerData.getAbandonedReturnRatio(ClaimTypes.BASIC))));
                loreComponents.add(abandonRatioText.decoration(TextDecoration.ITALIC, false));
            }

            // The rental line needs the rent system enabled in the global config and a rental
            // limit of zero or more. A negative limit hides the line.
            if (RalroLixPlugin.getGlobalConfig().getData().economy.getRentCategory().rentSystem) {
                final int rentalLimit = playerData.getRentalLimit();
                if (rentalLimit >= 0) {
                    final Component rentalLimitText = MessageCache.getInstance().PLAYERINFO_UI_RENTAL_LIMIT
                        .color(NamedTextColor.WHITE)
                        .append(Component.text(": ")
                        .append(Component.text(String.valueOf(playerData.getRentalLimit()))
                        .color(NamedTextColor.GRAY)));
                    loreComponents.add(rentalLimitText.decoration(TextDecoration.ITALIC, false));
                }
            }

            // The chunk and claim totals come after the limit, level, ratio and rental lines, so
            // the order of these adds is the order players see.
            loreComponents.add(totalClaimableChunkText.decoration(TextDecoration.ITALIC, false));
            loreComponents.add(totalClaimText.decoration(TextDecoration.ITALIC, false));

            // The tax section follows the active config of the player's current world, unlike the
            // rent check, which reads the global config.
            if (RalroLixPlugin.getActiveConfig(player.world().uniqueId()).getData().economy.taxSystem) {
                final Component townTaxRate = Component.text()
                    .append(MessageCache.getInstance().TITLE_TOWN.color(NamedTextColor.GRAY))
                    .append(TextHelper.SEPARATOR)
                    .append(Component.text(String.valueOf(playerData.getTaxRate(ClaimTypes.TOWN)), NamedTextColor.GREEN)).build();
                final Component claimTaxRate = Component.text()
                    .append(MessageCache.getInstance().TITLE_BASIC.color(NamedTextColor.GRAY))
                    .append(TextHelper.SEPARATOR)
                    .append(Component.text(String.valueOf(playerData.getTaxRate(ClaimTypes.BASIC)), NamedTextColor.GREEN))
                    .append(Component.space().append(MessageCache.getInstance().TITLE_SUBDIVISION).color(NamedTextColor.GRAY))
                    .append(TextHelper.SEPARATOR)
                    .append(Component.text(String.valueOf(playerData.getTaxRate(ClaimTypes.SUBDIVISION)), NamedTextColor.GREEN)).build();
                // A current rate is shown only for a real, non-wilderness claim. The rate is the
                // tax-rate option resolved for this player's subject within that claim.
                String taxRate = null;
                if (claim != null && !claim.isWilderness()) {
                    double playerTaxRate = GDPermissionManager.getInstance().getInternalOptionValue(TypeToken.get(Double.class), playerData.getSubject(), Options.TAX_RATE, claim);
                    taxRate = String.valueOf(playerTaxRate);
                }
                if (taxRate != null) {
                    final Component currentTaxRateText = MessageConfig.MESSAGE_DATA.getMessage("playerinfo-ui-tax-current-rate", ImmutableMap.of(
                            "rate", taxRate));
                    loreComponents.add(currentTaxRateText.decoration(TextDecoration.ITALIC, false));
                }
                // The town and claim rates are the player's own per-type tax rates, shown whether
                // or not a claim was given.
                final Component globalTownTaxText = MessageConfig.MESSAGE_DATA.getMessage("playerinfo-ui-tax-global-town-rate", ImmutableMap.of(
                        "rate", townTaxRate));
                final Component globalClaimTaxText = MessageConfig.MESSAGE_DATA.getMessage("playerinfo-ui-tax-global-claim-rate", ImmutableMap.of(
                        "rate", claimTaxRate.decoration(TextDecoration.ITALIC, false)));
                loreComponents.add(globalTownTaxText.decoration(TextDecoration.ITALIC, false));
                loreComponents.add(globalClaimTaxText.decoration(TextDecoration.ITALIC, false));

                // Total tax is shown only when it is nonzero, as the configured currency symbol
                // followed by two decimals. For example, 12.5 is shown as the symbol plus "12.50".
                double totalTax = playerData.getTotalTax();
                if (totalTax != 0) {
                    final Component totalTaxText = MessageConfig.MESSAGE_DATA.getMessage("playerinfo-ui-tax-total", ImmutableMap.of(
                            "amount", RalroLixPlugin.getGlobalConfig().getData().economy.currencySymbol + String.format("%.2f", totalTax)));
                    loreComponents.add(totalTaxText.decoration(TextDecoration.ITALIC, false));
                }
            }
            // Starts the blocks section with a bracketed aqua heading.
            loreComponents.add(TextHelper.whiteOpenBracket
                    .append(MessageCache.getInstance().LABEL_BLOCKS.color(NamedTextColor.AQUA))
                    .append(TextHelper.whiteCloseBracket)
                    .decoration(TextDecoration.ITALIC, false));
                // All the block and economy texts are built first. The economy texts are added
                // only if economy mode is on.
                final Component initialBlockText = MessageConfig.MESSAGE_DATA.getMessage("playerinfo-ui-block-initial", ImmutableMap.of(
                        "amount", String.valueOf(playerData.getInitialClaimBlocks())));
                final Component accruedBlockText = MessageConfig.MESSAGE_DATA.getMessage("playerinfo-ui-block-accrued", ImmutableMap.of(
                        "amount", String.valueOf(playerData.getAccruedClaimBlocks()),
                        "block_amount", String.valueOf(playerData.getBlocksAccruedPerHour())
                        ));
                final Component maxAccruedBlockText = MessageConfig.MESSAGE_DATA.getMessage("playerinfo-ui-block-max-accrued", ImmutableMap.of(
                        "amount", String.valueOf(playerData.getMaxAccruedClaimBlocks())));
                final Component bonusBlockText = MessageConfig.MESSAGE_DATA.getMessage("playerinfo-ui-block-bonus", ImmutableMap.of(
                        "amount", String.valueOf(playerData.getBonusClaimBlocks())));

                final Component remainingBlockText = MessageConfig.MESSAGE_DATA.getMessage("playerinfo-ui-block-remaining", ImmutableMap.of(
                        "amount", String.valueOf(playerData.getRemainingClaimBlocks())));
                final Component economyBlockAvailablePurchaseText = MessageConfig.MESSAGE_DATA.getMessage("playerinfo-ui-economy-block-available-purchase", ImmutableMap.of(
                        "amount", String.valueOf(playerData.getRemainingClaimBlocks())));
                final Component economyBlockCostText = MessageConfig.MESSAGE_DATA.getMessage("playerinfo-ui-economy-block-cost", ImmutableMap.of(
                        "amount", RalroLixPlugin.getGlobalConfig().getData().economy.currencySymbol + String.format("%.2f", playerData.getInternalEconomyBlockCost())));
                final Component economyBlockSellReturnText = MessageConfig.MESSAGE_DATA.getMessage("playerinfo-ui-economy-block-sell-return", ImmutableMap.of(
                        "amount", RalroLixPlugin.getGlobalConfig().getData().economy.currencySymbol + String.format("%.2f", playerData.getEconomyClaimBlockReturn())));

                // The lines are added in a different order from the one they were built in:
                // accrued, max accrued, initial, bonus, remaining, and then the total.
                loreComponents.add(accruedBlockText.decoration(TextDecoration.ITALIC, false));
                loreComponents.add(maxAccruedBlockText.decoration(TextDecoration.ITALIC, false));
                loreComponents.add(initialBlockText.decoration(TextDecoration.ITALIC, false));
                loreComponents.add(bonusBlockText.decoration(TextDecoration.ITALIC, false));
                loreComponents.add(remainingBlockText.decoration(TextDecoration.ITALIC, false));
                loreComponents.add(totalBlockText.decoration(TextDecoration.ITALIC, false));

                final int maxClaimableBlocks = playerData.getMaxClaimableBlocks();
                // A value of -1 means the player has no claimable-block cap, so the line is left
                // out.
                if (maxClaimableBlocks != -1) {
                    final Component maxClaimableBlockText = MessageConfig.MESSAGE_DATA.getMessage("playerinfo-ui-block-max-claimable", ImmutableMap.of(
                            "amount", String.valueOf(maxClaimableBlocks)));
                    loreComponents.add(maxClaimableBlockText.decoration(TextDecoration.ITALIC, false));
                }
                // The cost, sell-return and purchasable lines appear only in economy mode.
                if (RalroLixPlugin.getInstance().isEconomyModeEnabled()) {
                    loreComponents.add(economyBlockCostText.decoration(TextDecoration.ITALIC, false));
                    loreComponents.add(economyBlockSellReturnText.decoration(TextDecoration.ITALIC, false));
                    loreComponents.add(economyBlockAvailablePurchaseText.decoration(TextDecoration.ITALIC, false));
                }

                Icon icon = iconMap.get("info");
                // The info icon falls back to a book when no material is configured.
                ItemStack material = playerData.getInventoryGui().getIconMaterial(icon, ItemTypes.BOOK);
                GUI_MAIN_PLAYER.addItem(ItemBuilder.from(material).name(icon.getTitle()).flags(((GDIcon) icon).getItemFlags()).glow(icon.isEnchanted()).amount(icon.getQuantity())
                .lore(loreComponents).asGuiItem(event -> {
                    // The info item's own click action does nothing, because it only displays the
                    // lore.
                    return;
                }));

                // The trust button needs a claim to act on, so the menu for a null claim has only
                // the info and back items.
                if (claim != null) {
                    icon = iconMap.get("trust");
                    material = playerData.getInventoryGui().getIconMaterial(icon, ItemTypes.STONE);
                    GUI_MAIN_PLAYER.addItem(ItemBuilder.from(material).name(icon.getTitle()).flags(((GDIcon) icon).getItemFlags())
                        .lore(icon.getLore())
                        .glow(icon.isEnchanted())
                        .amount(icon.getQuantity())
                        .asGuiItem(event -> {
                            // Opens the trust menu for this claim, passing an empty string as the
                            // last argument.
                            playerData.getInventoryGui().INVENTORY_GUI_TRUST.loadMenu(player, claim, playerData, "");
                        }));
                }
            // The menu is opened from a task on the Sponge server scheduler rather than from this
            // executor thread. Because the task is submitted after every item is added, the player
            // sees the menu complete.
            Sponge.server().scheduler().submit(Task.builder().plugin(GDBootstrap.getInstance().pluginContainer).execute(() -> GUI_MAIN_PLAYER.open(player)).build());
        });
    }
}
