package com.ralrolix.claim;

import com.google.common.collect.ImmutableMap;
import com.ralrolix.GDPlayerData;
import com.ralrolix.RalroLixPlugin;
import com.ralrolix.api.claim.Claim;
import com.ralrolix.api.claim.ClaimBlockSystem;
import com.ralrolix.api.claim.ClaimContexts;
import com.ralrolix.api.claim.ClaimGroup;
import com.ralrolix.api.claim.ClaimSnapshot;
import com.ralrolix.api.claim.ClaimSnapshotTypes;
import com.ralrolix.api.claim.ClaimType;
import com.ralrolix.api.claim.ClaimTypes;
import com.ralrolix.api.claim.SnapshotCreateSettings;
import com.ralrolix.api.claim.TrustType;
import com.ralrolix.api.claim.TrustTypes;
import com.ralrolix.api.permission.Context;
import com.ralrolix.api.permission.option.Option;
import com.ralrolix.cache.PermissionHolderCache;
import com.ralrolix.lib.kyori.adventure.text.Component;
import com.ralrolix.lib.kyori.adventure.text.format.NamedTextColor;
import com.ralrolix.permission.GDPermissionHolder;
import com.ralrolix.permission.GDPermissionUser;
import com.ralrolix.provider.PermissionProvider.PermissionDataType;
import com.ralrolix.storage.BaseStorage;
import com.ralrolix.util.PermissionUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.spongepowered.api.Sponge;
import org.spongepowered.api.entity.living.player.server.ServerPlayer;
import org.spongepowered.api.world.server.ServerWorld;
import org.spongepowered.math.vector.Vector3i;

/**
 * A claimed box of blocks in one world, with its owner, trust lists and settings. Its flag and
 * option values live in the permission provider under its context, or under its claim group's
 * context while it is in a group.
 */
public class GDClaim implements Claim {

    private final UUID uniqueId;
    private final UUID worldUniqueId;
    private final GDClaimData data = new GDClaimData(this);
    private final Context context;
    private final List<GDClaim> children = new CopyOnWriteArrayList<>();
    // Flat: "name" or "group:name".
    private final Map<String, ClaimSnapshot> snapshots = new HashMap<>();
    private GDClaim parent;
    private Context claimGroupContext;
    // Resolved on first use; invalidateAllCache() drops them.
    private ServerWorld world;
    private Context worldContext;

    public GDClaim(UUID uniqueId, UUID worldUniqueId) {
        this.uniqueId = uniqueId;
        this.worldUniqueId = worldUniqueId;
        this.context = new Context(ClaimContexts.CLAIM, uniqueId.toString());
    }

    /**
     * A new claim of the type between the two corners (in any order), owned by the owner.
     */
    public GDClaim(UUID worldUniqueId, Vector3i corner1, Vector3i corner2, ClaimType type, UUID ownerUniqueId) {
        this(UUID.randomUUID(), worldUniqueId);
        this.data.type = type;
        this.data.ownerUniqueId = ownerUniqueId;
        this.data.lesser = corner1.min(corner2);
        this.data.greater = corner1.max(corner2);
        this.data.setRequiresSave(true);
    }

    @Override
    public UUID getUniqueId() {
        return this.uniqueId;
    }

    @Override
    public UUID getWorldUniqueId() {
        return this.worldUniqueId;
    }

    @Override
    public ClaimType getType() {
        return this.data.type;
    }

    @Override
    public boolean isAdminClaim() {
        return this.data.type == ClaimTypes.ADMIN;
    }

    @Override
    public boolean isWilderness() {
        return this.data.type == ClaimTypes.WILDERNESS;
    }

    public UUID getOwnerUniqueId() {
        return this.data.ownerUniqueId;
    }

    public String getOwnerName() {
        return PermissionHolderCache.getInstance().getOrCreateUser(this.data.ownerUniqueId).getFriendlyName();
    }

    public GDPlayerData getOwnerPlayerData() {
        return RalroLixPlugin.getInstance().dataStore.getOrCreatePlayerData(this.worldUniqueId, this.data.ownerUniqueId);
    }

    public GDClaimData getInternalClaimData() {
        return this.data;
    }

    public GDClaimData getData() {
        return this.data;
    }

    public GDClaimData getEconomyData() {
        return this.data;
    }

    public String getFriendlyIdentifier() {
        return this.data.identifier;
    }

    public Optional<Component> getDisplayNameComponent() {
        return Optional.ofNullable(this.data.displayName);
    }

    /**
     * The claim's type as a coloured word, e.g. "Basic".
     */
    public Component getFriendlyNameType() {
        final String name = this.data.type.getName();
        final NamedTextColor color = this.isAdminClaim() ? NamedTextColor.RED : this.isWilderness() ? NamedTextColor.GREEN
                : this.data.type == ClaimTypes.TOWN ? NamedTextColor.DARK_GREEN : this.data.type == ClaimTypes.SUBDIVISION ? NamedTextColor.AQUA
                : NamedTextColor.YELLOW;
        return Component.text(name.substring(0, 1).toUpperCase() + name.substring(1), color);
    }

    public boolean contains(Vector3i position) {
        return !this.isWilderness() && position.x() >= this.data.lesser.x() && position.x() <= this.data.greater.x()
                && position.y() >= this.data.lesser.y() && position.y() <= this.data.greater.y()
                && position.z() >= this.data.lesser.z() && position.z() <= this.data.greater.z();
    }

    public boolean overlaps(GDClaim other) {
        return !this.isWilderness() && !other.isWilderness() && this.worldUniqueId.equals(other.worldUniqueId)
                && this.data.lesser.x() <= other.data.greater.x() && other.data.lesser.x() <= this.data.greater.x()
                && this.data.lesser.y() <= other.data.greater.y() && other.data.lesser.y() <= this.data.greater.y()
                && this.data.lesser.z() <= other.data.greater.z() && other.data.lesser.z() <= this.data.greater.z();
    }

    /**
     * The claim blocks it costs: its area, or its volume when claim blocks count volume.
     */
    public int getClaimBlocks() {
        final Vector3i size = this.data.greater.sub(this.data.lesser).add(Vector3i.ONE);
        final int area = size.x() * size.z();
        return RalroLixPlugin.CLAIM_BLOCK_SYSTEM == ClaimBlockSystem.VOLUME ? area * size.y() : area;
    }

    public ServerWorld getWorld() {
        if (this.world == null) {
            for (ServerWorld serverWorld : Sponge.server().worldManager().worlds()) {
                if (serverWorld.uniqueId().equals(this.worldUniqueId)) {
                    this.world = serverWorld;
                }
            }
        }
        return this.world;
    }

    // Parents and children

    public GDClaim getParent() {
        return this.parent;
    }

    public void setParent(GDClaim parent) {
        if (this.parent != null) {
            this.parent.children.remove(this);
        }
        this.parent = parent;
        this.data.parentUniqueId = parent == null ? null : parent.getUniqueId();
        if (parent != null && !parent.children.contains(this)) {
            parent.children.add(this);
        }
    }

    @Override
    public List<Claim> getChildren(boolean recursive) {
        final List<Claim> found = new ArrayList<>();
        for (GDClaim child : this.children) {
            found.add(child);
            if (recursive) {
                found.addAll(child.getChildren(true));
            }
        }
        return found;
    }

    /**
     * The parents whose values this claim inherits, nearest first.
     */
    public List<Claim> getInheritedParents() {
        final List<Claim> parents = new ArrayList<>();
        for (GDClaim claim = this.parent; claim != null; claim = claim.parent) {
            parents.add(claim);
        }
        return parents;
    }

    // Claim groups and contexts

    @Override
    public ClaimGroup getClaimGroup() {
        if (this.data.claimGroupUniqueId == null) {
            return null;
        }
        for (ClaimGroup group : BaseStorage.ADMIN_CLAIMGROUPS_BY_NAME.values()) {
            if (group.getUniqueId().equals(this.data.claimGroupUniqueId)) {
                return group;
            }
        }
        return null;
    }

    /**
     * From now on the claim's flag and option values are those of the group: the claims of a
     * group share them.
     */
    public void createClaimGroupContext(UUID groupUniqueId) {
        this.claimGroupContext = new Context(ClaimContexts.CLAIM_GROUP, groupUniqueId.toString());
    }

    /**
     * The claim's own context, gd_claim=<unique id>.
     */
    public Context getContext() {
        return this.context;
    }

    /**
     * The context the claim's values are stored under: its group's while it is in a group,
     * otherwise its own.
     */
    public Context getPermissionContext() {
        final ClaimGroup group = this.getClaimGroup();
        if (group == null) {
            return this.context;
        }
        if (this.claimGroupContext == null || !this.claimGroupContext.getValue().equals(group.getUniqueId().toString())) {
            this.createClaimGroupContext(group.getUniqueId());
        }
        return this.claimGroupContext;
    }

    public Context getWorldContext() {
        if (this.worldContext == null) {
            final ServerWorld serverWorld = this.getWorld();
            this.worldContext = new Context("world", serverWorld != null ? serverWorld.key().formatted() : this.worldUniqueId.toString());
        }
        return this.worldContext;
    }

    public Context getDefaultTypeContext() {
        return new Context(ClaimContexts.CLAIM_DEFAULT, this.data.type.getName());
    }

    public Context getOverrideTypeContext() {
        return new Context(ClaimContexts.CLAIM_OVERRIDE, this.data.type.getName());
    }

    /**
     * Drops the resolved world and world context, so they are looked up again.
     */
    public void invalidateAllCache() {
        this.world = null;
        this.worldContext = null;
    }

    /**
     * The holder's own value of the option on this claim under the contexts, or the option's
     * default.
     */
    public String getOptionValue(Option<?> option, GDPermissionHolder holder, Set<Context> contexts) {
        final Set<Context> query = new HashSet<>(contexts);
        query.add(this.getPermissionContext());
        query.add(this.context);
        final String serverName = PermissionUtil.getInstance().getServerName();
        if (serverName != null) {
            query.add(new Context("server", serverName));
        }
        final String value = PermissionUtil.getInstance().getOptionValue(holder, option, query, PermissionDataType.USER_PERSISTENT);
        return value != null ? value : option.getDefaultValue();
    }

    // Trust and editing

    /**
     * The owner is trusted at every level, a higher trust includes the lower ones
     * (manager, builder, container, accessor), and a claim trusts those its parents trust. The
     * wilderness trusts everyone below manager.
     */
    public boolean isUserTrusted(GDPermissionUser user, TrustType type) {
        if (type == TrustTypes.NONE || user.getUniqueId().equals(this.data.ownerUniqueId)) {
            return true;
        }
        final int required = GDClaimData.TRUST_LEVELS.indexOf(type);
        if (this.isWilderness()) {
            return required < GDClaimData.TRUST_LEVELS.indexOf(TrustTypes.MANAGER);
        }
        for (int level = Math.max(required, 0); level < GDClaimData.TRUST_LEVELS.size(); level++) {
            if (this.data.getTrusts(GDClaimData.TRUST_LEVELS.get(level)).contains(user.getUniqueId())) {
                return true;
            }
        }
        return this.parent != null && this.parent.isUserTrusted(user, type);
    }

    public List<UUID> getUserTrusts(TrustType type) {
        return Collections.unmodifiableList(this.data.getTrusts(type));
    }

    public void addUserTrust(UUID uniqueId, TrustType type) {
        final List<UUID> trusted = this.data.getTrusts(type);
        if (!trusted.contains(uniqueId)) {
            trusted.add(uniqueId);
            this.data.setRequiresSave(true);
            this.data.save();
        }
    }

    /**
     * Null when the player may change this claim's settings, otherwise the reason why not.
     */
    public Component allowEdit(ServerPlayer player) {
        final GDPermissionUser user = PermissionHolderCache.getInstance().getOrCreateUser(player);
        if (user.getInternalPlayerData().canIgnoreClaim(this)) {
            return null;
        }
        if (this.isWilderness()) {
            if (player.hasPermission("ralrolix.admin.claim.wilderness")) {
                return null;
            }
        } else if (this.isUserTrusted(user, TrustTypes.MANAGER)
                || (this.isAdminClaim() && player.hasPermission("ralrolix.admin.claim.command.delete.admin"))) {
            return null;
        }
        return RalroLixPlugin.getInstance().messageData.getMessage("permission-claim-trust", ImmutableMap.of(
                "trust", TrustTypes.MANAGER.getName(),
                "owner", this.getOwnerName()));
    }

    /**
     * The claim, or the nearest parent, that a player rents; null when none is rented.
     */
    public Claim getRentedClaim() {
        for (GDClaim claim = this; claim != null; claim = claim.parent) {
            if (!claim.data.renters.isEmpty()) {
                return claim;
            }
        }
        return null;
    }

    // Snapshots

    public Map<String, ClaimSnapshot> getSnapshots() {
        return this.snapshots;
    }

    public void deleteSnapshot(String name) {
        this.snapshots.remove(name);
    }

    /**
     * Takes a snapshot of what the settings ask and files it by its type and group: claim
     * snapshots with this claim, user ones with the player, admin and public ones in the
     * server's lists ("_root_" when no group).
     */
    public ClaimSnapshot createSnapshot(String name, Component description, SnapshotCreateSettings settings) {
        final GDClaimSnapshot snapshot = new GDClaimSnapshot(this, name, description, settings);
        final String group = settings.getGroup();
        if (snapshot.getType() == ClaimSnapshotTypes.CLAIM) {
            this.snapshots.put(group == null ? name : group + ":" + name, snapshot);
            return snapshot;
        }
        final Map<String, Map<String, ClaimSnapshot>> filed;
        if (snapshot.getType() == ClaimSnapshotTypes.ADMIN) {
            filed = BaseStorage.ADMIN_SNAPSHOTS;
        } else if (snapshot.getType() == ClaimSnapshotTypes.PUBLIC) {
            filed = BaseStorage.PUBLIC_SNAPSHOTS;
        } else {
            final UUID user = settings.getUser() != null ? settings.getUser() : this.data.ownerUniqueId;
            filed = RalroLixPlugin.getInstance().dataStore.getOrCreatePlayerData(this.worldUniqueId, user).getClaimSnapshots();
        }
        filed.computeIfAbsent(group == null ? "_root_" : group, k -> new HashMap<>()).put(name, snapshot);
        return snapshot;
    }

    @Override
    public String toString() {
        return this.data.type.getName() + " claim " + this.uniqueId;
    }
}
