/*
 * Sets or clears the greeting stored on a claim. The optional trailing identifier can take in
 * several words, so execute splits off the last word and keeps it as an identifier only if it
 * names a claim, folding everything else back into the message. After a manager trust check, the
 * text is deserialized from legacy hex-coloured form and either stored or cleared. The claim data
 * is then saved at once.
 */
package com.ralrolix.command;

import com.google.common.collect.ImmutableMap;
import com.ralrolix.RalroLixPlugin;
import com.ralrolix.api.claim.TrustTypes;
import com.ralrolix.cache.MessageCache;
import com.ralrolix.claim.GDClaim;
import com.ralrolix.configuration.serializer.LegacyHexSerializer;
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

import org.spongepowered.api.command.CommandCause;

@CommandAlias("%griefdefender")
@CommandPermission("ralrolix.user.claim.command.greeting")
public class CommandClaimGreeting extends BaseCommand {

    @CommandCompletion("<message>|clear|none @gdclaimids @gddummy")
    @CommandAlias("claimgreeting")
    @Description("%claim-greeting")
    @Syntax("<message>|clear|none [identifier]")
    @Subcommand("claim greeting")
    public void execute(CommandCause sender, String message, @Optional String identifier) {
        GDClaim identifierClaim = null;
        GDCommandResult result = null;
        // The optional last word is treated as a claim identifier only when it resolves to a
        // claim; the words before it (the rest of the line arrives here) belong to the message.
        if (identifier != null && identifier.contains(" ")) {
            // Example: message "Welcome" with identifier "to my base" becomes message "Welcome to
            // my" with identifier "base".
            message += " " + identifier.substring(0, identifier.lastIndexOf(' '));
            identifier = identifier.substring(identifier.lastIndexOf(' ') + 1);
        }
        if (identifier != null) {
            identifierClaim = CommandHelper.getClaimFromIdentifier(sender, identifier);
        }
        if (identifierClaim != null) {
            // The trust check runs against the named claim only when the last word resolves to
            // one; otherwise it uses the claim CommandHelper picks without an identifier.
            result = CommandHelper.canSenderUseClaimCommand(sender, TrustTypes.MANAGER, identifier);
        } else {
            // identifier is not a claim, so treat it as part of the message
            if (identifier != null) {
                // Continuing the example, if "base" names no claim the message becomes "Welcome to
                // my base".
                message += " " + identifier;
            }
            result = CommandHelper.canSenderUseClaimCommand(sender, TrustTypes.MANAGER);
        }
        // A failed check returns without this method sending anything.
        if (!result.successful()) {
            return;
        }

        final GDClaim claim = result.getClaim();
        final TextComponent greeting = LegacyHexSerializer.deserialize(message);
        Component resultMessage = null;
        // The words clear and none are matched exactly and case-sensitively against the top-level
        // content of the deserialized text; either word, or empty text, stores a null greeting.
        if (greeting == Component.empty() || greeting.content().equals("clear") || greeting.content().equals("none")) {
            claim.getInternalClaimData().setGreeting(null);
            resultMessage = MessageCache.getInstance().CLAIM_GREETING_CLEAR;
        } else {
            claim.getInternalClaimData().setGreeting(greeting);
            resultMessage = RalroLixPlugin.getInstance().messageData.getMessage("claim-greeting", ImmutableMap.of(
                    "greeting", greeting));
        }
        // The claim data is flagged as changed and saved right away, so the new greeting persists
        // as soon as the command finishes.
        claim.getInternalClaimData().setRequiresSave(true);
        claim.getInternalClaimData().save();

        RalroLixPlugin.sendMessage(sender, resultMessage);
    }
}
