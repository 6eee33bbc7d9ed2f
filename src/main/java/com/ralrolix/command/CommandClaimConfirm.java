/*
 * Looks up the sender's latest pending confirmation id in the callback holder, takes the callback
 * stored under it and runs it with the sender's subject. When either step yields nothing, the
 * sender gets the no-confirmation message instead.
 */
package com.ralrolix.command;

import com.ralrolix.RalroLixPlugin;
import com.ralrolix.cache.MessageCache;
import com.ralrolix.lib.aikar.commands.BaseCommand;
import com.ralrolix.lib.aikar.commands.annotation.CommandAlias;
import com.ralrolix.lib.aikar.commands.annotation.Description;
import com.ralrolix.lib.aikar.commands.annotation.Subcommand;
import com.ralrolix.text.action.GDCallbackHolder;

import java.util.UUID;
import java.util.function.Consumer;

import org.spongepowered.api.command.CommandCause;
import org.spongepowered.api.service.permission.Subject;

/**
 * Runs the sender's latest action that waits for confirmation, as its [Confirm] line would. The
 * inventory confirm menu's accept button uses it.
 */
@CommandAlias("gd")
public class CommandClaimConfirm extends BaseCommand {

    @Description("%claim-confirm")
    @Subcommand("confirm")
    public void execute(CommandCause src) {
        final UUID id = GDCallbackHolder.getInstance().getLatestConfirmation(src.subject());
        // The callback lookup is skipped when there is no pending id, so a null id and an id with
        // no stored callback end in the same reply.
        final Consumer<Subject> consumer = id == null ? null : GDCallbackHolder.getInstance().takeCallback(src.subject(), id);
        if (consumer == null) {
            RalroLixPlugin.sendMessage(src, MessageCache.getInstance().CONFIRM_NONE);
            return;
        }
        consumer.accept(src.subject());
    }
}
