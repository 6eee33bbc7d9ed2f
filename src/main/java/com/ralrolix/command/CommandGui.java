package com.ralrolix.command;

import com.ralrolix.GDPlayerData;
import com.ralrolix.RalroLixPlugin;
import com.ralrolix.cache.PermissionHolderCache;
import com.ralrolix.lib.aikar.commands.BaseCommand;
import com.ralrolix.lib.aikar.commands.annotation.CommandAlias;
import com.ralrolix.lib.aikar.commands.annotation.CommandCompletion;
import com.ralrolix.lib.aikar.commands.annotation.CommandPermission;
import com.ralrolix.lib.aikar.commands.annotation.Description;
import com.ralrolix.lib.aikar.commands.annotation.Optional;
import com.ralrolix.lib.aikar.commands.annotation.Subcommand;
import com.ralrolix.lib.aikar.commands.annotation.Syntax;

import org.spongepowered.api.entity.living.player.server.ServerPlayer;

@CommandAlias("gd")
@CommandPermission("ralrolix.user.claim.command.gui")
public class CommandGui extends BaseCommand {

    /**
     * Switches the player's menus between chat and inventory; when they become inventory menus,
     * the main menu opens for the named claim or the one the player stands in.
     */
    @CommandCompletion("@gdclaimids @gddummy")
    @Description("Switches your claim menus between chat and inventory.")
    @Subcommand("gui")
    @Syntax("[identifier]")
    public void execute(ServerPlayer player, @Optional String identifier) {
        final GDPlayerData playerData = PermissionHolderCache.getInstance().getOrCreateUser(player).getInternalPlayerData();
        // Players whose name starts with "." always get inventory menus, so for them it only
        // switches on.
        playerData.inventoryGuiEnabled = player.name().startsWith(".") || !playerData.inventoryGuiEnabled;
        if (!playerData.inventoryGuiEnabled) {
            RalroLixPlugin.sendMessage(player, RalroLixPlugin.getInstance().messageData.getMessage("gui-inventory-disabled"));
            return;
        }
        RalroLixPlugin.sendMessage(player, RalroLixPlugin.getInstance().messageData.getMessage("gui-inventory-enabled"));
        playerData.getInventoryGui().loadMainMenu(player, identifier, null);
    }
}
