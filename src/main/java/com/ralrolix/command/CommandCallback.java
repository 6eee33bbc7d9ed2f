package com.ralrolix.command;

import com.ralrolix.RalroLixPlugin;
import com.ralrolix.cache.MessageCache;
import com.ralrolix.lib.aikar.commands.BaseCommand;
import com.ralrolix.lib.aikar.commands.annotation.CommandAlias;
import com.ralrolix.lib.aikar.commands.annotation.Default;
import com.ralrolix.lib.aikar.commands.annotation.Description;
import com.ralrolix.lib.aikar.commands.annotation.Syntax;
import com.ralrolix.text.action.GDCallbackHolder;

import java.util.UUID;
import java.util.function.Consumer;

import org.spongepowered.api.command.CommandCause;
import org.spongepowered.api.service.permission.Subject;

/**
 * The command behind clickable chat lines. It needs no permission: an action made for one sender
 * runs only for that sender, and only once.
 */
@CommandAlias("gdcallback")
public class CommandCallback extends BaseCommand {

    @Default
    @Description("%callback")
    @Syntax("<id>")
    public void execute(CommandCause src, String id) {
        Consumer<Subject> consumer = null;
        try {
            consumer = GDCallbackHolder.getInstance().takeCallback(src.subject(), UUID.fromString(id));
        } catch (IllegalArgumentException e) {
            // not an id the holder ever gave out
        }
        if (consumer == null) {
            RalroLixPlugin.sendMessage(src, MessageCache.getInstance().CALLBACK_EXPIRED);
            return;
        }
        consumer.accept(src.subject());
    }
}
