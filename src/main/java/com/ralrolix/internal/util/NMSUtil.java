package com.ralrolix.internal.util;

import com.ralrolix.util.SpongeUtil;

import org.spongepowered.api.Sponge;
import org.spongepowered.api.data.Keys;
import org.spongepowered.api.entity.living.player.server.ServerPlayer;
import org.spongepowered.api.item.ItemType;
import org.spongepowered.api.item.inventory.ItemStack;
import org.spongepowered.api.service.permission.Subject;
import org.spongepowered.api.world.server.ServerWorld;

/**
 * Server details the Sponge API answers only indirectly.
 */
public class NMSUtil {

    private static final NMSUtil instance = new NMSUtil();

    public static NMSUtil getInstance() {
        return instance;
    }

    /**
     * A player the server does not list online was made by a mod, not by a connection.
     */
    public boolean isFakePlayer(Subject subject) {
        final ServerPlayer player = SpongeUtil.getPlayer(subject);
        return player != null && !Sponge.server().player(player.uniqueId()).isPresent();
    }

    /**
     * Items have no data values since 1.13, so a numeric meta becomes the custom model data that
     * resource packs read.
     */
    public ItemStack createItemStack(ItemType type, int quantity, String meta) {
        final ItemStack stack = ItemStack.of(type, Math.max(1, quantity));
        if (meta != null && meta.matches("-?\\d{1,9}")) {
            stack.offer(Keys.CUSTOM_MODEL_DATA, Integer.parseInt(meta));
        }
        return stack;
    }

    public int getWorldMinHeight(ServerWorld world) {
        return world.min().y();
    }

    // The first height above the world's highest block.
    public int getWorldMaxHeight(ServerWorld world) {
        return world.max().y() + 1;
    }

    public int getDefaultWorldMinHeight() {
        return getWorldMinHeight(Sponge.server().worldManager().defaultWorld());
    }

    public int getDefaultWorldMaxHeight() {
        return getWorldMaxHeight(Sponge.server().worldManager().defaultWorld());
    }
}
