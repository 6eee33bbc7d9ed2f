/*
 * Resets a claim's stored permissions and options in two steps. execute checks that the sender
 * holds manager trust on the claim chosen by the optional identifier, and it refuses wilderness
 * claims to non-admins. It then only sends a clickable confirmation prompt. Nothing changes until
 * that prompt is clicked, when the callback from createConfirmationConsumer runs against the claim
 * captured at prompt time.
 */
package com.ralrolix.command;

import com.google.common.collect.ImmutableMap;
import com.ralrolix.RalroLixPlugin;
import com.ralrolix.api.claim.Claim;
import com.ralrolix.api.claim.TrustTypes;
import com.ralrolix.cache.MessageCache;
import com.ralrolix.claim.GDClaim;
import com.ralrolix.lib.aikar.commands.BaseCommand;
import com.ralrolix.lib.aikar.commands.annotation.CommandAlias;
import com.ralrolix.lib.aikar.commands.annotation.CommandCompletion;
import com.ralrolix.lib.aikar.commands.annotation.CommandPermission;
import com.ralrolix.lib.aikar.commands.annotation.Description;
import com.ralrolix.lib.aikar.commands.annotation.Optional;
import com.ralrolix.lib.aikar.commands.annotation.Subcommand;
import com.ralrolix.lib.aikar.commands.annotation.Syntax;
import com.ralrolix.lib.kyori.adventure.text.Component;
import com.ralrolix.lib.kyori.adventure.text.TextComponent;
import com.ralrolix.lib.kyori.adventure.text.event.ClickEvent;
import com.ralrolix.lib.kyori.adventure.text.event.HoverEvent;
import com.ralrolix.lib.kyori.adventure.text.format.NamedTextColor;
import com.ralrolix.text.TextHelper;
import com.ralrolix.text.action.GDCallbackHolder;
import com.ralrolix.util.PermissionUtil;

import java.util.function.Consumer;

import org.spongepowered.api.command.CommandCause;
import org.spongepowered.api.service.permission.Subject;

@CommandAlias("%griefdefender")
@CommandPermission("ralrolix.user.claim.command.flag.reset")
public class CommandClaimFlagReset extends BaseCommand {

    @CommandCompletion("@gdclaimids @gddummy")
    @CommandAlias("cfr")
    @Description("%flag-reset")
    @Subcommand("flag reset")
    @Syntax("[identifier]")
    public void execute(CommandCause sender, @Optional String identifier) {
        // The identifier is optional and may be null; CommandHelper picks the claim and checks
        // manager trust on it, and any failure ends the command with the reset-permission message.
        final GDCommandResult result = CommandHelper.canSenderUseClaimCommand(sender, TrustTypes.MANAGER, identifier);
        if (!result.successful()) {
            RalroLixPlugin.sendMessage(sender, MessageCache.getInstance().PERMISSION_CLAIM_RESET_FLAGS_SELF);
            return;
        }

        final GDClaim claim = result.getClaim();
        // This message is sent only when the wilderness check below refuses; the claim's type name
        // fills its type placeholder.
        final Component message = RalroLixPlugin.getInstance().messageData.getMessage("permission-claim-reset-flags", ImmutableMap.of(
                "type", claim.getType().getName()));
        // A wilderness reset goes ahead only if the command result reports admin or the sender
        // holds the wilderness admin permission; ordinary claims pass because isWilderness() is
        // false.
        if (claim.isWilderness() && !result.isAdmin() && !sender.hasPermission("ralrolix.admin.claim.wilderness")) {
            RalroLixPlugin.sendMessage(sender, message);
            return;
        }

        // The click event sits on the confirm label, so the reset runs only when the sender clicks
        // it; createCallbackRunCommand turns the consumer into a command that the click runs.
        Component confirmationText = Component.text()
            .append(MessageCache.getInstance().FLAG_RESET_WARNING)
            .append(Component.text()
                .append(Component.newline())
                .append(TextHelper.whiteOpenBracket)
                .append(MessageCache.getInstance().LABEL_CONFIRM.color(NamedTextColor.GREEN))
                .append(TextHelper.whiteCloseBracket)
                .append(Component.newline())
                .clickEvent(ClickEvent.runCommand(GDCallbackHolder.getInstance().createCallbackRunCommand(sender, createConfirmationConsumer(sender, claim), true)))
                .hoverEvent(HoverEvent.showText(MessageCache.getInstance().UI_CLICK_CONFIRM)).build())
            .build();

        RalroLixPlugin.sendMessage(sender, confirmationText);
    }

    /**
     * Builds the callback run on confirm. It clears every permission and option stored on the
     * claim, not just flags, and ignores the confirming subject.
     */
    private static Consumer<Subject> createConfirmationConsumer(CommandCause sender, Claim claim) {
        // The lambda captures sender and claim when the prompt is built, so a later click resets
        // that same claim and reports to the original sender even if the player has moved to
        // another claim.
        return confirm -> {
            PermissionUtil.getInstance().clearPermissions((GDClaim) claim);
            // Options are cleared through the claim's permission context rather than the claim
            // object, after the permissions themselves.
            PermissionUtil.getInstance().clearOptions(((GDClaim) claim).getPermissionContext());
            RalroLixPlugin.sendMessage(sender, MessageCache.getInstance().FLAG_RESET_SUCCESS);
        };
    }
}
