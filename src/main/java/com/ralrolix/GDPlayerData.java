package com.ralrolix;

import com.ralrolix.api.claim.Claim;
import com.ralrolix.api.claim.ClaimSnapshot;
import com.ralrolix.api.claim.ClaimType;
import com.ralrolix.api.claim.ClaimTypes;
import com.ralrolix.api.permission.option.Option;
import com.ralrolix.api.permission.option.Options;
import com.ralrolix.api.permission.option.type.WeatherType;
import com.ralrolix.cache.PermissionHolderCache;
import com.ralrolix.claim.GDClaim;
import com.ralrolix.gui.inventory.InventoryGui;
import com.ralrolix.lib.geantyref.TypeToken;
import com.ralrolix.permission.GDPermissionManager;
import com.ralrolix.permission.GDPermissionUser;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import org.spongepowered.api.entity.living.player.server.ServerPlayer;
import org.spongepowered.api.service.permission.Subject;

/**
 * What the plug-in knows of one player while the server runs: where the player is, menu and
 * chat-input state, snapshots, and claim-block counts. Limits and rates come from options.
 */
public class GDPlayerData {

    private final UUID playerUniqueId;
    // group -> name -> snapshot; "_root_" for none
    private final Map<String, Map<String, ClaimSnapshot>> claimSnapshots = new HashMap<>();
    // Claim blocks accrue while the server runs, from when the player was first seen.
    private final Instant accrualStart = Instant.now();
    private InventoryGui inventoryGui;
    public GDClaim currentClaim;
    public boolean ignoreClaims;
    public boolean canManageAdminClaims;
    public boolean inventoryGuiEnabled;
    public boolean receivingGuiChat;
    public boolean recordChat;
    // Typed chat input for a pending prompt: the consumer runs once the text is in commandInput.
    public String commandInput;
    public Consumer<Subject> commandConsumer;
    public Instant commandInputTimestamp;
    // The weather the player-weather option gives the player where it is; null for the world's.
    public WeatherType lastWeatherType;

    public GDPlayerData(UUID playerUniqueId) {
        this.playerUniqueId = playerUniqueId;
    }

    public GDPermissionUser getSubject() {
        return PermissionHolderCache.getInstance().getOrCreateUser(this.playerUniqueId);
    }

    public InventoryGui getInventoryGui() {
        if (this.inventoryGui == null) {
            this.inventoryGui = new InventoryGui();
        }
        return this.inventoryGui;
    }

    public boolean isRecordingChat() {
        return this.recordChat;
    }

    /**
     * Players who ignore claims may ignore every claim, except admin claims for those who cannot
     * manage them.
     */
    public boolean canIgnoreClaim(GDClaim claim) {
        if (!this.ignoreClaims) {
            return false;
        }
        return claim == null || !claim.isAdminClaim() || this.canManageAdminClaims;
    }

    /**
     * Whether the player may claim a chunk: the create permission, and fewer basic claims than
     * the create limit unless the limit is ignored.
     */
    public boolean canCreateClaim(ServerPlayer player, boolean ignoreLimit) {
        if (!player.hasPermission("ralrolix.user.claim.command.create.chunk")) {
            return false;
        }
        final int limit = this.getCreateClaimLimit(ClaimTypes.BASIC);
        return ignoreLimit || limit < 0 || this.getClaims().size() < limit;
    }

    // Claims and snapshots

    /**
     * The claims the player owns, in every world.
     */
    public List<Claim> getClaims() {
        final List<Claim> claims = new ArrayList<>();
        for (GDClaim claim : RalroLixPlugin.getInstance().dataStore.getAllClaims()) {
            if (!claim.isWilderness() && !claim.isAdminClaim() && this.playerUniqueId.equals(claim.getOwnerUniqueId())) {
                claims.add(claim);
            }
        }
        return claims;
    }

    public List<Claim> getInternalClaims() {
        return this.getClaims();
    }

    public Map<String, Map<String, ClaimSnapshot>> getClaimSnapshots() {
        return this.claimSnapshots;
    }

    public void deleteSnapshot(String group, String name) {
        final String key = group == null ? "_root_" : group;
        final Map<String, ClaimSnapshot> snapshots = this.claimSnapshots.get(key);
        if (snapshots != null) {
            snapshots.remove(name);
            if (snapshots.isEmpty()) {
                this.claimSnapshots.remove(key);
            }
        }
    }

    // Claim blocks

    public int getInitialClaimBlocks() {
        return this.getOption(Options.INITIAL_BLOCKS);
    }

    /**
     * The blocks accrued per hour since the player was first seen, up to the maximum.
     */
    public int getAccruedClaimBlocks() {
        final long minutes = Duration.between(this.accrualStart, Instant.now()).toMinutes();
        return (int) Math.min(this.getMaxAccruedClaimBlocks(), minutes * this.getBlocksAccruedPerHour() / 60);
    }

    /**
     * Blocks granted to the player on top of the others, set as an option on the player.
     */
    public int getBonusClaimBlocks() {
        return this.getOption(Options.BONUS_BLOCKS);
    }

    public int getBlocksAccruedPerHour() {
        return this.getOption(Options.BLOCKS_ACCRUED_PER_HOUR);
    }

    public int getMaxAccruedClaimBlocks() {
        return this.getOption(Options.MAX_ACCRUED_BLOCKS);
    }

    /**
     * The claim blocks all owned claims take.
     */
    public int getTotalClaimsCost() {
        int total = 0;
        for (Claim claim : this.getClaims()) {
            total += ((GDClaim) claim).getClaimBlocks();
        }
        return total;
    }

    public int getRemainingClaimBlocks() {
        return this.getInitialClaimBlocks() + this.getAccruedClaimBlocks() + this.getBonusClaimBlocks() - this.getTotalClaimsCost();
    }

    /**
     * The most claim blocks the player may hold, or -1 for no limit.
     */
    public int getMaxClaimableBlocks() {
        return this.getOption(Options.MAX_CLAIM_BLOCKS);
    }

    // Limits by claim type

    /**
     * Negative means no limit.
     */
    public int getCreateClaimLimit(ClaimType type) {
        return GDPermissionManager.getInstance().getInternalOptionValue(TypeToken.get(Integer.class), this.getSubject(), Options.CREATE_LIMIT, type);
    }

    public double getAbandonedReturnRatio(ClaimType type) {
        return GDPermissionManager.getInstance().getInternalOptionValue(TypeToken.get(Double.class), this.getSubject(), Options.ABANDON_RETURN_RATIO, type);
    }

    public double getTaxRate(ClaimType type) {
        return GDPermissionManager.getInstance().getInternalOptionValue(TypeToken.get(Double.class), this.getSubject(), Options.TAX_RATE, type);
    }

    /**
     * The tax due on all owned claims: each claim's blocks times the tax rate of its type, in
     * percent.
     */
    public double getTotalTax() {
        double total = 0;
        for (Claim claim : this.getClaims()) {
            total += ((GDClaim) claim).getClaimBlocks() * this.getTaxRate(claim.getType()) / 100.0;
        }
        return total;
    }

    public int getMinClaimLevel() {
        return this.getOption(Options.MIN_LEVEL);
    }

    public int getMaxClaimLevel() {
        return this.getOption(Options.MAX_LEVEL);
    }

    /**
     * Negative means no limit.
     */
    public int getRentalLimit() {
        return this.getOption(Options.RENT_LIMIT);
    }

    // Economy

    public double getInternalEconomyBlockCost() {
        return GDPermissionManager.getInstance().getInternalOptionValue(TypeToken.get(Double.class), this.getSubject(), Options.ECONOMY_BLOCK_COST,
                (GDClaim) null);
    }

    public double getEconomyClaimBlockReturn() {
        return GDPermissionManager.getInstance().getInternalOptionValue(TypeToken.get(Double.class), this.getSubject(), Options.ECONOMY_BLOCK_SELL_RETURN,
                (GDClaim) null);
    }

    private int getOption(Option<Integer> option) {
        return GDPermissionManager.getInstance().getInternalOptionValue(TypeToken.get(Integer.class), this.getSubject(), option, this.currentClaim);
    }
}
