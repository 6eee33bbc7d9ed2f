/*
 * Creates a basic claim covering the whole chunk column under a player, once the player-data check
 * allows it, and reports the claim's corner coordinates. A refused check and a failed creation
 * each end with their own message and no claim.
 */
package com.ralrolix.command;

import com.google.common.collect.ImmutableMap;
import com.ralrolix.GDPlayerData;
import com.ralrolix.RalroLixPlugin;
import com.ralrolix.api.claim.ClaimTypes;
import com.ralrolix.claim.GDClaim;
import com.ralrolix.lib.aikar.commands.BaseCommand;
import com.ralrolix.lib.aikar.commands.annotation.CommandAlias;
import com.ralrolix.lib.aikar.commands.annotation.CommandPermission;
import com.ralrolix.lib.aikar.commands.annotation.Description;
import com.ralrolix.lib.aikar.commands.annotation.Subcommand;

import org.spongepowered.api.entity.living.player.server.ServerPlayer;
import org.spongepowered.api.world.server.ServerWorld;
import org.spongepowered.math.vector.Vector3i;

@CommandAlias("gd")
@CommandPermission("ralrolix.user.claim.command.create.chunk")
public class CommandClaimCreate extends BaseCommand {

    /**
     * Claims the 16x16 chunk the player stands in, over the world's full block height, as a basic
     * claim owned by the player.
     */
    @Description("Claims the chunk you stand in.")
    @Subcommand("claim create chunk")
    public void execute(ServerPlayer player) {
        final ServerWorld world = player.world();
        final GDPlayerData playerData = RalroLixPlugin.getInstance().dataStore.getOrCreatePlayerData(world, player.uniqueId());
        // The same check the claim menu uses to show its create button.
        if (!playerData.canCreateClaim(player, false)) {
            RalroLixPlugin.sendMessage(player, RalroLixPlugin.getInstance().messageData.getMessage("claim-create-denied"));
            return;
        }

        final Vector3i position = player.blockPosition();
        // Shifting right and then left by 4 clears the low four bits, which rounds down to the
        // chunk's first block even for negatives: x = 37 gives 2 and then 32, and x = -5 gives -1
        // and then -16.
        final Vector3i lesser = new Vector3i(position.x() >> 4 << 4, world.min().y(), position.z() >> 4 << 4);
        // The greater corner is inclusive, so adding 15 spans 16 blocks: 32..47 and -16..-1 in the
        // examples above. The y range runs from the world's lowest block to its highest.
        final Vector3i greater = new Vector3i(lesser.x() + 15, world.max().y(), lesser.z() + 15);
        final GDClaim claim = RalroLixPlugin.getInstance().dataStore.createClaim(world, lesser, greater, ClaimTypes.BASIC, player.uniqueId());
        // A null claim means the chunk overlaps a claim that already exists.
        if (claim == null) {
            RalroLixPlugin.sendMessage(player, RalroLixPlugin.getInstance().messageData.getMessage("claim-create-overlap"));
            return;
        }
        // Each corner is sent as an "x, y, z" string filled into the lesser and greater
        // placeholders.
        RalroLixPlugin.sendMessage(player, RalroLixPlugin.getInstance().messageData.getMessage("claim-create-success", ImmutableMap.of(
                "lesser", lesser.x() + ", " + lesser.y() + ", " + lesser.z(),
                "greater", greater.x() + ", " + greater.y() + ", " + greater.z())));
    }
}
