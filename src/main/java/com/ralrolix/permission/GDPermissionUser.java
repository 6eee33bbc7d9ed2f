package com.ralrolix.permission;

import com.ralrolix.GDPlayerData;
import com.ralrolix.RalroLixPlugin;

import java.util.UUID;

import org.spongepowered.api.Sponge;
import org.spongepowered.api.entity.living.player.server.ServerPlayer;

/**
 * The holder of one player, known by the player's unique id.
 */
public class GDPermissionUser extends GDPermissionHolder {

    private final UUID uniqueId;
    private String name;

    public GDPermissionUser(UUID uniqueId, String name) {
        super(uniqueId.toString());
        this.uniqueId = uniqueId;
        this.name = name;
    }

    public UUID getUniqueId() {
        return this.uniqueId;
    }

    /**
     * The player's name as last seen online, or the unique id when never seen.
     */
    @Override
    public String getFriendlyName() {
        final ServerPlayer player = this.getOnlinePlayer();
        if (player != null) {
            this.name = player.name();
        }
        return this.name != null ? this.name : this.uniqueId.toString();
    }

    /**
     * The player when online, otherwise null.
     */
    public ServerPlayer getOnlinePlayer() {
        if (!Sponge.isServerAvailable()) {
            return null;
        }
        return Sponge.server().player(this.uniqueId).orElse(null);
    }

    /**
     * The player's data in the world the player is in, or in the first world when offline.
     */
    public GDPlayerData getInternalPlayerData() {
        final ServerPlayer player = this.getOnlinePlayer();
        if (player != null) {
            return RalroLixPlugin.getInstance().dataStore.getOrCreatePlayerData(player.world(), this.uniqueId);
        }
        return RalroLixPlugin.getInstance().dataStore.getOrCreatePlayerData(RalroLixPlugin.getInstance().dataStore.getDefaultWorldUniqueId(), this.uniqueId);
    }
}
