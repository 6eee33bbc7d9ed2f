/*
 * Keeps one GDPermissionUser per UUID in a concurrent map, so repeated lookups from any thread
 * return the same holder object.
 */
package com.ralrolix.cache;

import com.ralrolix.RalroLixPlugin;
import com.ralrolix.permission.GDPermissionUser;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.spongepowered.api.entity.living.player.server.ServerPlayer;

/**
 * One holder per player, kept for the server's run. The admin and world users are known from
 * the start.
 */
public class PermissionHolderCache {

    /**
     * Built during static initialization, which reads RalroLixPlugin.ADMIN_USER and WORLD_USER.
     * Both must be set first, or the constructor fails on a null.
     */
    private static PermissionHolderCache instance = new PermissionHolderCache();

    private final Map<UUID, GDPermissionUser> users = new ConcurrentHashMap<>();

    private PermissionHolderCache() {
        // Seeding these entries means a lookup by the admin or world UUID returns these objects
        // rather than new ones.
        this.users.put(RalroLixPlugin.ADMIN_USER.getUniqueId(), RalroLixPlugin.ADMIN_USER);
        this.users.put(RalroLixPlugin.WORLD_USER.getUniqueId(), RalroLixPlugin.WORLD_USER);
    }

    public static PermissionHolderCache getInstance() {
        return instance;
    }

    public GDPermissionUser getOrCreateUser(ServerPlayer player) {
        // computeIfAbsent creates at most one holder per UUID. The player's name is used only on
        // first creation, so a later rename is not reflected.
        return this.users.computeIfAbsent(player.uniqueId(), uniqueId -> new GDPermissionUser(uniqueId, player.name()));
    }

    public GDPermissionUser getOrCreateUser(UUID uniqueId) {
        // Creates a holder with a null name. If the player overload is called later for the same
        // UUID, it returns this nameless holder.
        return this.users.computeIfAbsent(uniqueId, id -> new GDPermissionUser(id, null));
    }
}
