package com.ralrolix.command;

import com.google.common.collect.ImmutableMap;
import com.ralrolix.RalroLixPlugin;
import com.ralrolix.api.claim.TrustTypes;
import com.ralrolix.claim.GDClaim;
import com.ralrolix.lib.aikar.commands.BaseCommand;
import com.ralrolix.lib.aikar.commands.annotation.CommandAlias;
import com.ralrolix.lib.aikar.commands.annotation.CommandCompletion;
import com.ralrolix.lib.aikar.commands.annotation.CommandPermission;
import com.ralrolix.lib.aikar.commands.annotation.Description;
import com.ralrolix.lib.aikar.commands.annotation.Optional;
import com.ralrolix.lib.aikar.commands.annotation.Subcommand;
import com.ralrolix.lib.aikar.commands.annotation.Syntax;

import org.spongepowered.api.command.CommandCause;
import org.spongepowered.api.entity.living.player.server.ServerPlayer;

@CommandAlias("gd")
@CommandPermission("ralrolix.user.claim.command.abandon")
public class CommandClaimAbandon extends BaseCommand {

    /**
     * Removes the named claim, or the one the sender stands in. Only its owner or an admin may.
     */
    @CommandCompletion("@gdclaimids @gddummy")
    @Description("Abandons the claim you stand in, or the one named.")
    @Subcommand("abandon claim")
    @Syntax("[identifier]")
    public void execute(CommandCause sender, @Optional String identifier) {
        // The helper finds the claim and tells the sender why when it cannot be used.
        final GDCommandResult result = CommandHelper.canSenderUseClaimCommand(sender, TrustTypes.MANAGER, identifier);
        if (!result.successful()) {
            return;
        }

        final GDClaim claim = result.getClaim();
        if (claim.isWilderness()) {
            RalroLixPlugin.sendMessage(sender, RalroLixPlugin.getInstance().messageData.getMessage("abandon-wilderness"));
            return;
        }
        // Manager trust is not enough: the sender must own the claim or act as admin.
        final boolean isOwner = sender.subject() instanceof ServerPlayer && ((ServerPlayer) sender.subject()).uniqueId().equals(claim.getOwnerUniqueId());
        if (!isOwner && !result.isAdmin()) {
            RalroLixPlugin.sendMessage(sender, RalroLixPlugin.getInstance().messageData.getMessage("abandon-not-owner"));
            return;
        }

        RalroLixPlugin.getInstance().dataStore.deleteClaim(claim);
        RalroLixPlugin.sendMessage(sender, RalroLixPlugin.getInstance().messageData.getMessage("abandon-success", ImmutableMap.of(
                "claim_name", claim.getDisplayNameComponent().isPresent() ? claim.getDisplayNameComponent().get() : claim.getFriendlyNameType())));
    }
}
