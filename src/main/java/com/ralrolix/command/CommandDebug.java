/*
 * Records player commands for debugging. The record subcommand registers this object as an event
 * listener once, empties the buffer and raises the plugin-wide debugActive flag; while the flag is
 * up, the listener appends one line for each player command. Paste lowers the flag and then either
 * reports that nothing was kept or sends a header with the count followed by each line in grey,
 * and empties the buffer.
 */
package com.ralrolix.command;

import com.google.common.collect.ImmutableMap;
import com.ralrolix.GDBootstrap;
import com.ralrolix.RalroLixPlugin;
import com.ralrolix.lib.aikar.commands.BaseCommand;
import com.ralrolix.lib.aikar.commands.annotation.CommandAlias;
import com.ralrolix.lib.aikar.commands.annotation.CommandPermission;
import com.ralrolix.lib.aikar.commands.annotation.Description;
import com.ralrolix.lib.aikar.commands.annotation.Subcommand;
import com.ralrolix.lib.kyori.adventure.text.Component;
import com.ralrolix.lib.kyori.adventure.text.format.NamedTextColor;

import java.util.ArrayList;
import java.util.List;

import org.spongepowered.api.Sponge;
import org.spongepowered.api.command.CommandCause;
import org.spongepowered.api.entity.living.player.server.ServerPlayer;
import org.spongepowered.api.event.Listener;
import org.spongepowered.api.event.command.ExecuteCommandEvent;

/**
 * Debug recording: while it is on, every command a player runs is kept; paste turns it off and
 * sends the sender what was kept.
 */
@CommandAlias("gd")
@CommandPermission("ralrolix.admin.claim.command.debug")
public class CommandDebug extends BaseCommand {

    /**
     * Holds lines in the form "name: /command args", in the order the commands ran; only onCommand
     * fills it.
     */
    private final List<String> records = new ArrayList<>();
    /**
     * Prevents this object from being registered with the event manager twice.
     */
    private boolean listening = false;

    @Description("Starts recording the commands players run, for debugging.")
    @Subcommand("debug record claim")
    public void onRecord(CommandCause sender) {
        // The command listener is registered on the first recording and stays registered; it
        // only keeps commands while debugActive is on.
        if (!this.listening) {
            Sponge.eventManager().registerListeners(GDBootstrap.getInstance().pluginContainer, this);
            this.listening = true;
        }
        this.records.clear();
        // The listener reads this static flag, so recording stops as soon as anything sets it to
        // false.
        RalroLixPlugin.debugActive = true;
        RalroLixPlugin.sendMessage(sender, RalroLixPlugin.getInstance().messageData.getMessage("debug-record-start"));
    }

    @Description("Stops the debug recording and shows what was recorded.")
    @Subcommand("debug paste")
    public void onPaste(CommandCause sender) {
        RalroLixPlugin.debugActive = false;
        if (this.records.isEmpty()) {
            RalroLixPlugin.sendMessage(sender, RalroLixPlugin.getInstance().messageData.getMessage("debug-paste-empty"));
            return;
        }
        Component paste = RalroLixPlugin.getInstance().messageData.getMessage("debug-paste-header", ImmutableMap.of(
                "count", this.records.size()));
        for (String record : this.records) {
            paste = paste.append(Component.newline()).append(Component.text(record, NamedTextColor.GRAY));
        }
        // The buffer is emptied once its lines are copied into the message, so a second paste
        // without a new recording reports that nothing was kept.
        this.records.clear();
        RalroLixPlugin.sendMessage(sender, paste);
    }

    @Listener
    public void onCommand(ExecuteCommandEvent.Pre event) {
        if (RalroLixPlugin.debugActive && event.commandCause().subject() instanceof ServerPlayer) {
            // Empty arguments add nothing, so "/gd" gets no trailing space; otherwise one space
            // separates the command from its arguments.
            final String arguments = event.arguments().isEmpty() ? "" : " " + event.arguments();
            this.records.add(((ServerPlayer) event.commandCause().subject()).name() + ": /" + event.command() + arguments);
        }
    }
}
