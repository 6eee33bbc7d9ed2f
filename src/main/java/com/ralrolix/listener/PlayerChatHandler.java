package com.ralrolix.listener;

import com.ralrolix.GDPlayerData;
import com.ralrolix.cache.PermissionHolderCache;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.spongepowered.api.entity.living.player.server.ServerPlayer;
import org.spongepowered.api.event.Listener;
import org.spongepowered.api.event.message.PlayerChatEvent;

/**
 * Hands typed input to a menu that waits for it (the option menu's "enter a value"): the chat
 * text becomes the player's command input instead of a chat message.
 */
public class PlayerChatHandler {

    @Listener
    public void onPlayerChat(PlayerChatEvent event) {
        final ServerPlayer player = event.cause().first(ServerPlayer.class).orElse(null);
        if (player == null) {
            return;
        }
        final GDPlayerData playerData = PermissionHolderCache.getInstance().getOrCreateUser(player).getInternalPlayerData();
        if (playerData.commandConsumer == null) {
            return;
        }
        playerData.commandInput = PlainTextComponentSerializer.plainText().serialize(event.originalMessage());
        event.setCancelled(true);
        playerData.commandConsumer.accept(player);
    }
}
