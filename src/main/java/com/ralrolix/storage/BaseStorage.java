/*
 * Holds the plug-in's claims, admin claim groups, player data and flag presets, and loads and
 * saves claims and groups as HOCON files. load reads the group files, then the claim files, and
 * links claims to their parents in a second pass. createClaim and deleteClaim keep the per-world
 * lists and the files in step, and deleteClaim also clears the claim's flag and option values.
 * getClaimAt walks from a world's top-level claims down through their children and falls back to
 * the wilderness claim; getOrCreatePlayerData uses it to refresh an online player's current claim.
 */
package com.ralrolix.storage;

import com.ralrolix.GDBootstrap;
import com.ralrolix.GDPlayerData;
import com.ralrolix.RalroLixPlugin;
import com.ralrolix.api.claim.Claim;
import com.ralrolix.api.claim.ClaimGroup;
import com.ralrolix.api.claim.ClaimGroupSyncModes;
import com.ralrolix.api.claim.ClaimGroupTypes;
import com.ralrolix.api.claim.ClaimSnapshot;
import com.ralrolix.api.claim.ClaimType;
import com.ralrolix.api.claim.ClaimTypes;
import com.ralrolix.claim.GDClaim;
import com.ralrolix.claim.GDClaimGroup;
import com.ralrolix.configuration.PresetConfig;
import com.ralrolix.configuration.PresetDescriptionConfig;
import com.ralrolix.util.PermissionUtil;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.spongepowered.api.Sponge;
import org.spongepowered.api.entity.living.player.server.ServerPlayer;
import org.spongepowered.api.world.server.ServerLocation;
import org.spongepowered.api.world.server.ServerWorld;
import org.spongepowered.configurate.CommentedConfigurationNode;
import org.spongepowered.configurate.ConfigurateException;
import org.spongepowered.configurate.ConfigurationNode;
import org.spongepowered.configurate.hocon.HoconConfigurationLoader;
import org.spongepowered.math.vector.Vector3i;

/**
 * Claims and claim groups, saved one file each under the config folder ("claims",
 * "claimgroups") and read at start. Player data and snapshots live in memory.
 */
public class BaseStorage {

    // Lower-cased name -> group
    public static final Map<String, ClaimGroup> ADMIN_CLAIMGROUPS_BY_NAME = new ConcurrentHashMap<>();
    // Group ("_root_" for none) -> name -> snapshot
    public static final Map<String, Map<String, ClaimSnapshot>> ADMIN_SNAPSHOTS = new ConcurrentHashMap<>();
    /**
     * Same shape as ADMIN_SNAPSHOTS, for public snapshots.
     */
    public static final Map<String, Map<String, ClaimSnapshot>> PUBLIC_SNAPSHOTS = new ConcurrentHashMap<>();
    // Preset name -> its language texts
    public static final Map<String, PresetDescriptionConfig> PRESET_LANG = new HashMap<>();
    // A player's data is shared by all worlds rather than kept per world.
    public static boolean USE_GLOBAL_PLAYER_STORAGE = true;

    /**
     * Marker key: it keys the shared player map when storage is global, and it is the default
     * world's value until a world is seen.
     */
    private static final UUID GLOBAL_PLAYER_DATA = new UUID(0, 0);

    private final Path claimsPath;
    private final Path claimGroupsPath;
    /**
     * Insertion order is kept, so getActiveFlagPresetMap lists presets in the order they were
     * registered.
     */
    private final Map<String, PresetConfig> presets = new LinkedHashMap<>();
    /**
     * One wilderness claim per world id, held apart from worldClaims so getClaimAt can fall back
     * to it.
     */
    private final Map<UUID, GDClaim> wildernessClaims = new ConcurrentHashMap<>();
    // Top-level claims of each world (copied on write, as menus read them off the server
    // thread); children hang off their parents.
    private final Map<UUID, List<GDClaim>> worldClaims = new ConcurrentHashMap<>();
    /**
     * World id, or the marker when storage is global, then player id to data.
     */
    private final Map<UUID, Map<UUID, GDPlayerData>> playerData = new ConcurrentHashMap<>();
    /**
     * Holds the marker until getOrCreateWildernessClaim records the first world.
     */
    private UUID defaultWorldUniqueId = GLOBAL_PLAYER_DATA;

    public BaseStorage(Path configPath) {
        this.claimsPath = configPath.resolve("claims");
        this.claimGroupsPath = configPath.resolve("claimgroups");
    }

    // Loading and saving

    /**
     * Reads the claim groups and claims saved in the config folder. Groups and snapshots kept
     * from an earlier start in the same process are dropped first.
     */
    public void load() throws IOException {
        ADMIN_CLAIMGROUPS_BY_NAME.clear();
        ADMIN_SNAPSHOTS.clear();
        PUBLIC_SNAPSHOTS.clear();
        Files.createDirectories(this.claimsPath);
        Files.createDirectories(this.claimGroupsPath);
        for (ConfigurationNode node : readAll(this.claimGroupsPath)) {
            // A group file without a sync mode counts as ALL.
            final String syncMode = node.node("sync-mode").getString(ClaimGroupSyncModes.ALL.getName());
            // Only admin groups synced to ALL are loaded; any other group file is skipped but left
            // on disk.
            if (!node.node("type").getString("").equals(ClaimGroupTypes.ADMIN.getName()) || !syncMode.equals(ClaimGroupSyncModes.ALL.getName())) {
                continue;
            }
            this.registerClaimGroup(new GDClaimGroup(UUID.fromString(node.node("uuid").getString()), node.node("name").getString(), ClaimGroupTypes.ADMIN,
                    ClaimGroupSyncModes.ALL));
        }
        // Claims are gathered first, so a child can be linked to its parent whatever order the
        // files are read in.
        final Map<UUID, GDClaim> claims = new HashMap<>();
        for (ConfigurationNode node : readAll(this.claimsPath)) {
            final GDClaim claim = new GDClaim(UUID.fromString(node.node("uuid").getString()), UUID.fromString(node.node("world").getString()));
            claim.getInternalClaimData().deserialize(node);
            claims.put(claim.getUniqueId(), claim);
        }
        for (GDClaim claim : claims.values()) {
            final UUID parent = claim.getInternalClaimData().getParentUniqueId();
            if (claim.isWilderness()) {
                this.wildernessClaims.put(claim.getWorldUniqueId(), claim);
            } else if (parent != null && claims.containsKey(parent)) {
                claim.setParent(claims.get(parent));
            } else {
                this.worldClaims.computeIfAbsent(claim.getWorldUniqueId(), k -> new CopyOnWriteArrayList<>()).add(claim);
            }
        }
    }

    private static List<ConfigurationNode> readAll(Path folder) throws IOException {
        final List<ConfigurationNode> nodes = new ArrayList<>();
        // Only files ending in ".conf" are read; each is loaded whole into one node.
        try (DirectoryStream<Path> files = Files.newDirectoryStream(folder, "*.conf")) {
            for (Path file : files) {
                nodes.add(HoconConfigurationLoader.builder().path(file).build().load());
            }
        }
        return nodes;
    }

    public void saveClaim(GDClaim claim) {
        // The file is named after the claim's unique id, so saving again overwrites it.
        final HoconConfigurationLoader loader = HoconConfigurationLoader.builder().path(this.claimsPath.resolve(claim.getUniqueId() + ".conf")).build();
        try {
            final CommentedConfigurationNode node = loader.createNode();
            claim.getInternalClaimData().serialize(node);
            loader.save(node);
        } catch (ConfigurateException e) {
            GDBootstrap.getInstance().logger.error("Could not save " + claim, e);
        }
    }

    public void saveClaimGroup(GDClaimGroup group) {
        // Named after the group's name; deleteClaimGroup removes the file by the same name.
        final HoconConfigurationLoader loader = HoconConfigurationLoader.builder().path(this.claimGroupsPath.resolve(group.getName() + ".conf")).build();
        try {
            final CommentedConfigurationNode node = loader.createNode();
            node.node("uuid").set(group.getUniqueId().toString());
            node.node("name").set(group.getName());
            node.node("type").set(group.getType().getName());
            node.node("sync-mode").set(group.getSyncMode().getName());
            loader.save(node);
        } catch (ConfigurateException e) {
            GDBootstrap.getInstance().logger.error("Could not save claim group " + group.getName(), e);
        }
    }

    // Claim groups

    public void registerClaimGroup(ClaimGroup group) {
        // Keyed by lower-cased name, so a later group with the same name in any case replaces the
        // earlier one.
        ADMIN_CLAIMGROUPS_BY_NAME.put(group.getName().toLowerCase(), group);
    }

    /**
     * Removes the group and its file. Its claims keep the group's id, which no longer finds a
     * group, so they are out of it.
     */
    public void deleteClaimGroup(String name) {
        final ClaimGroup group = ADMIN_CLAIMGROUPS_BY_NAME.remove(name.toLowerCase());
        if (group != null) {
            this.deleteFile(this.claimGroupsPath.resolve(group.getName() + ".conf"));
        }
    }

    // Claims

    /**
     * The world's wilderness claim, created and saved the first time.
     */
    public GDClaim getOrCreateWildernessClaim(ServerWorld world) {
        // The first world asked for a wilderness claim becomes the default world for offline
        // players.
        if (this.defaultWorldUniqueId == GLOBAL_PLAYER_DATA) {
            this.defaultWorldUniqueId = world.uniqueId();
        }
        // computeIfAbsent creates and saves the claim only on a world's first call; later calls
        // return the same object.
        return this.wildernessClaims.computeIfAbsent(world.uniqueId(), worldUniqueId -> {
            final GDClaim claim = new GDClaim(worldUniqueId, world.min(), world.max(), ClaimTypes.WILDERNESS, RalroLixPlugin.WORLD_USER.getUniqueId());
            claim.getInternalClaimData().save();
            return claim;
        });
    }

    /**
     * The world the plug-in saw first, for players whose world is not known.
     */
    public UUID getDefaultWorldUniqueId() {
        return this.defaultWorldUniqueId;
    }

    /**
     * The innermost claim at the location, or the world's wilderness claim.
     */
    public GDClaim getClaimAt(ServerLocation location) {
        return this.getClaimAt(location.world().uniqueId(), location.blockPosition());
    }

    /**
     * Walks down the claim tree: each round scans the current level for a claim containing the
     * position, then continues with that claim's children. Example: with top-level A holding child
     * B and the position inside B, A is found, then B among A's children; B has no children, so B
     * is returned.
     */
    private GDClaim getClaimAt(UUID worldUniqueId, Vector3i position) {
        GDClaim found = null;
        // An unknown world gives an empty list, so the walk ends at once.
        List<? extends Claim> candidates = this.worldClaims.getOrDefault(worldUniqueId, new ArrayList<>());
        boolean descended = true;
        while (descended) {
            descended = false;
            for (Claim candidate : candidates) {
                if (((GDClaim) candidate).contains(position)) {
                    found = (GDClaim) candidate;
                    candidates = candidate.getChildren(false);
                    descended = true;
                    break;
                }
            }
        }
        // When no top-level claim contains the position, the world's wilderness claim is returned,
        // which is null if none was created or loaded for that world.
        return found != null ? found : this.wildernessClaims.get(worldUniqueId);
    }

    /**
     * The claim whose unique id or friendly identifier is the given text, ignoring case, or null.
     */
    public GDClaim getClaimByIdentifier(String identifier) {
        // A linear scan over every claim and child; the first match wins.
        for (GDClaim claim : this.getAllClaimsWithChildren()) {
            if (claim.getUniqueId().toString().equalsIgnoreCase(identifier)
                    || (claim.getFriendlyIdentifier() != null && claim.getFriendlyIdentifier().equalsIgnoreCase(identifier))) {
                return claim;
            }
        }
        return null;
    }

    /**
     * Creates and saves a claim between the corners; null when it overlaps a claim of the world.
     */
    public GDClaim createClaim(ServerWorld world, Vector3i lesser, Vector3i greater, ClaimType type, UUID owner) {
        final GDClaim claim = new GDClaim(world.uniqueId(), lesser, greater, type, owner);
        // The check and the add run together under the list's lock, so two claims created at the
        // same time cannot both pass the overlap check; deleteClaim locks the same list.
        final List<GDClaim> claims = this.worldClaims.computeIfAbsent(world.uniqueId(), k -> new CopyOnWriteArrayList<>());
        synchronized (claims) {
            // Only the world's top-level claims are checked for overlap.
            for (GDClaim other : claims) {
                if (other.overlaps(claim)) {
                    return null;
                }
            }
            claims.add(claim);
        }
        // Saved only after being added; an overlapping claim is never saved.
        claim.getInternalClaimData().save();
        return claim;
    }

    /**
     * Removes the claim with its children, their files and their flag and option values.
     */
    public void deleteClaim(GDClaim claim) {
        // Children go first, so the whole subtree loses its files and values before the claim
        // itself.
        for (Claim child : claim.getChildren(false)) {
            this.deleteClaim((GDClaim) child);
        }
        // A child is detached from its parent; a top-level claim is removed from its world's list.
        if (claim.getParent() != null) {
            claim.setParent(null);
        } else {
            final List<GDClaim> claims = this.worldClaims.get(claim.getWorldUniqueId());
            if (claims != null) {
                synchronized (claims) {
                    claims.remove(claim);
                }
            }
        }
        // Flag values are cleared through the claim, and option values through its context.
        PermissionUtil.getInstance().clearPermissions(claim);
        PermissionUtil.getInstance().clearOptions(claim.getContext());
        this.deleteFile(this.claimsPath.resolve(claim.getUniqueId() + ".conf"));
    }

    /**
     * The top-level claims of every world, wilderness claims included.
     */
    public List<GDClaim> getAllClaims() {
        // Wilderness claims come first, then each world's top-level claims; children are not
        // included.
        final List<GDClaim> claims = new ArrayList<>(this.wildernessClaims.values());
        for (List<GDClaim> worldList : this.worldClaims.values()) {
            claims.addAll(worldList);
        }
        return claims;
    }

    private List<GDClaim> getAllClaimsWithChildren() {
        final List<GDClaim> claims = new ArrayList<>();
        for (GDClaim claim : this.getAllClaims()) {
            claims.add(claim);
            for (Claim child : claim.getChildren(true)) {
                claims.add((GDClaim) child);
            }
        }
        return claims;
    }

    private void deleteFile(Path file) {
        try {
            Files.deleteIfExists(file);
        } catch (IOException e) {
            GDBootstrap.getInstance().logger.error("Could not delete " + file, e);
        }
    }

    // Players

    public GDPlayerData getOrCreatePlayerData(ServerWorld world, UUID playerUniqueId) {
        return this.getOrCreatePlayerData(world.uniqueId(), playerUniqueId);
    }

    /**
     * The player's data; for an online player, its current claim is refreshed from where the
     * player stands, and whether it may manage admin claims from its permissions.
     */
    public GDPlayerData getOrCreatePlayerData(UUID worldUniqueId, UUID playerUniqueId) {
        // With global storage the world is ignored, and each player has one data object across
        // worlds.
        final UUID key = USE_GLOBAL_PLAYER_STORAGE ? GLOBAL_PLAYER_DATA : worldUniqueId;
        final GDPlayerData data = this.playerData.computeIfAbsent(key, k -> new ConcurrentHashMap<>())
                .computeIfAbsent(playerUniqueId, uniqueId -> new GDPlayerData(uniqueId));
        final ServerPlayer player = Sponge.isServerAvailable() ? Sponge.server().player(playerUniqueId).orElse(null) : null;
        if (player != null) {
            // Refreshed on every call while the player is online; an offline player's data keeps
            // its last values.
            data.currentClaim = this.getClaimAt(player.world().uniqueId(), player.blockPosition());
            data.canManageAdminClaims = player.hasPermission("ralrolix.admin.claim.command.delete.admin");
        }
        return data;
    }

    // Presets

    public void registerPreset(PresetConfig preset) {
        this.presets.put(preset.getName(), preset);
    }

    /**
     * The enabled presets, by name.
     */
    public Map<String, PresetConfig> getActiveFlagPresetMap(ServerWorld world) {
        final Map<String, PresetConfig> active = new LinkedHashMap<>();
        for (Map.Entry<String, PresetConfig> entry : this.presets.entrySet()) {
            // Presets whose data is disabled are left out; the result is a new map, so changes to
            // it do not touch the registered presets.
            if (entry.getValue().getData().isEnabled()) {
                active.put(entry.getKey(), entry.getValue());
            }
        }
        return active;
    }
}
