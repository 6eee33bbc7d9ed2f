package com.ralrolix.command;

import com.google.common.collect.ImmutableMap;
import com.ralrolix.GDPlayerData;
import com.ralrolix.RalroLixPlugin;
import com.ralrolix.api.claim.TrustType;
import com.ralrolix.api.claim.TrustTypes;
import com.ralrolix.cache.MessageCache;
import com.ralrolix.cache.PermissionHolderCache;
import com.ralrolix.claim.GDClaim;
import com.ralrolix.lib.kyori.adventure.text.Component;
import com.ralrolix.lib.kyori.adventure.text.format.NamedTextColor;
import com.ralrolix.permission.GDPermissionUser;
import com.ralrolix.util.KyoriUtil;
import com.ralrolix.util.SpongeUtil;

import java.util.function.Consumer;

import org.spongepowered.api.command.CommandCause;
import org.spongepowered.api.entity.living.player.server.ServerPlayer;
import org.spongepowered.api.service.permission.Subject;

public class CommandHelper {

    public static GDCommandResult canSenderUseClaimCommand(CommandCause src, TrustType type) {
        return canSenderUseClaimCommand(src, type, null);
    }

    /**
     * Checks the claim named by the identifier, or the one the player stands in. A failure is told
     * to the sender.
     */
    public static GDCommandResult canSenderUseClaimCommand(CommandCause src, TrustType type, String identifier) {
        return checkClaimCommand(src, SpongeUtil.getPlayer(src.subject()), type, identifier, true);
    }

    public static GDCommandResult canSenderUseClaimCommand(ServerPlayer player, TrustType type) {
        return checkClaimCommand(player, player, type, null, true);
    }

    /**
     * As above; the reason of a failure is only sent when sendMessage is true, otherwise the caller
     * reads it from the result.
     */
    public static GDCommandResult canSenderUseClaimCommand(ServerPlayer player, TrustType type, String identifier, boolean sendMessage) {
        return checkClaimCommand(player, player, type, identifier, sendMessage);
    }

    public static GDClaim getClaimFromIdentifier(CommandCause src, String identifier) {
        return getClaimFromIdentifier(src, identifier, false);
    }

    /**
     * The claim whose unique id or friendly identifier is given; null when there is none. With
     * sendMessage the sender is told that nothing was found.
     */
    public static GDClaim getClaimFromIdentifier(CommandCause src, String identifier, boolean sendMessage) {
        if (identifier == null || identifier.isEmpty()) {
            return null;
        }
        final GDClaim claim = RalroLixPlugin.getInstance().dataStore.getClaimByIdentifier(identifier);
        if (claim == null && sendMessage) {
            RalroLixPlugin.sendMessage(src, getIdentifierNotFoundMessage(identifier));
        }
        return claim;
    }

    /**
     * Runs the command followed by the arguments (when there are any) as the player, starting
     * chat menus again at their first page.
     */
    public static Consumer<Subject> createCommandConsumer(ServerPlayer player, String command, String arguments) {
        return KyoriUtil.createCommandConsumer(player, getCommandLine(command, arguments), arguments, null);
    }

    public static void executeCommand(ServerPlayer player, String command, String arguments) {
        KyoriUtil.executeCommand(player, getCommandLine(command, arguments), arguments);
    }

    /**
     * A player passes when they can ignore the claim, manage it as admin (admin claims; the
     * wilderness with its admin permission) or hold the trust (owners count as trusted). In the
     * wilderness everyone holds the trusts below manager. The console acts as admin but must name
     * the claim.
     */
    private static GDCommandResult checkClaimCommand(Subject src, ServerPlayer player, TrustType type, String identifier, boolean sendMessage) {
        final GDClaim claim;
        if (identifier != null && !identifier.isEmpty()) {
            claim = RalroLixPlugin.getInstance().dataStore.getClaimByIdentifier(identifier);
            if (claim == null) {
                return fail(src, null, null, player, getIdentifierNotFoundMessage(identifier), sendMessage);
            }
        } else if (player != null) {
            claim = RalroLixPlugin.getInstance().dataStore.getClaimAt(player.serverLocation());
        } else {
            return fail(src, null, null, null, MessageCache.getInstance().CLAIM_IDENTIFIER_REQUIRED_CONSOLE, sendMessage);
        }
        if (player == null) {
            return new GDCommandResult(claim, null, null, true, true, null);
        }

        final GDPermissionUser user = PermissionHolderCache.getInstance().getOrCreateUser(player);
        final GDPlayerData playerData = user.getInternalPlayerData();
        final boolean admin;
        if (playerData.canIgnoreClaim(claim)) {
            admin = true;
        } else if (claim.isAdminClaim()) {
            admin = playerData.canManageAdminClaims;
        } else if (claim.isWilderness()) {
            admin = player.hasPermission("ralrolix.admin.claim.wilderness");
        } else {
            admin = false;
        }
        final boolean trusted = admin
                || (claim.isWilderness() ? type != TrustTypes.MANAGER : claim.isUserTrusted(user, type));
        if (trusted) {
            return new GDCommandResult(claim, user, player, true, admin, null);
        }
        final Component message = RalroLixPlugin.getInstance().messageData.getMessage("permission-claim-trust", ImmutableMap.of(
                "trust", type.getName(),
                "owner", claim.getOwnerName()));
        return fail(src, claim, user, player, message, sendMessage);
    }

    private static GDCommandResult fail(Subject src, GDClaim claim, GDPermissionUser user, ServerPlayer player, Component message, boolean sendMessage) {
        if (sendMessage) {
            RalroLixPlugin.sendMessage(src, message);
        }
        return new GDCommandResult(claim, user, player, false, false, message);
    }

    private static Component getIdentifierNotFoundMessage(String identifier) {
        return RalroLixPlugin.getInstance().messageData.getMessage("claim-identifier-not-found", ImmutableMap.of(
                "identifier", Component.text(identifier, NamedTextColor.GOLD)));
    }

    private static String getCommandLine(String command, String arguments) {
        return arguments == null || arguments.isEmpty() ? command : command + " " + arguments;
    }
}
