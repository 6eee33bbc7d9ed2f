/*
 * Holds the saved state of one claim: type, owner, corner positions, parent, identifier, display
 * name, greeting, group, trust lists and renters. serialize writes these into a configuration node
 * and deserialize reads them back, turning UUIDs into strings and text components into Gson JSON.
 * The public setters shown raise a dirty flag, and save() asks the plugin's data store to write
 * the owning claim only while that flag is up, then lowers it. Same-package code that writes the
 * fields directly must raise the flag itself, as snapshot apply does through
 * setRequiresSave(true).
 */
package com.ralrolix.claim;

import com.ralrolix.RalroLixPlugin;
import com.ralrolix.api.claim.ClaimType;
import com.ralrolix.api.claim.ClaimTypes;
import com.ralrolix.api.claim.TrustType;
import com.ralrolix.api.claim.TrustTypes;
import com.ralrolix.lib.kyori.adventure.text.Component;
import com.ralrolix.lib.kyori.adventure.text.serializer.gson.GsonComponentSerializer;
import com.ralrolix.permission.GDPermissionUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.spongepowered.configurate.ConfigurationNode;
import org.spongepowered.configurate.serialize.SerializationException;
import org.spongepowered.math.vector.Vector3i;

/**
 * What a claim saves to its file. Every change marks the data for saving; save() writes it when
 * marked.
 */
public class GDClaimData {

    /**
     * The four trust levels that are written, read and copied; serialize and deserialize walk them
     * in this order, and snapshots copy exactly these lists.
     */
    static final List<TrustType> TRUST_LEVELS = Arrays.asList(TrustTypes.ACCESSOR, TrustTypes.CONTAINER, TrustTypes.BUILDER, TrustTypes.MANAGER);
    /**
     * Types that deserialize can resolve a saved name to; a name matching none leaves type
     * unchanged.
     */
    private static final List<ClaimType> CLAIM_TYPES = Arrays.asList(ClaimTypes.ADMIN, ClaimTypes.BASIC, ClaimTypes.SUBDIVISION, ClaimTypes.TOWN,
            ClaimTypes.WILDERNESS);

    /**
     * The claim this data belongs to; serialize reads its unique id and world id from it, and save
     * hands it to the data store.
     */
    private final GDClaim claim;
    ClaimType type = ClaimTypes.BASIC;
    UUID ownerUniqueId;
    /**
     * Corners start at the origin and stay there when a loaded list does not hold exactly three
     * numbers.
     */
    Vector3i lesser = Vector3i.ZERO;
    Vector3i greater = Vector3i.ZERO;
    UUID parentUniqueId;
    String identifier;
    Component displayName;
    Component greeting;
    UUID claimGroupUniqueId;
    /**
     * Filled per trust level by getTrusts on first use, so a level with no entry reads as an empty
     * list rather than null.
     */
    final Map<TrustType, List<UUID>> trusts = new HashMap<>();
    final List<UUID> renters = new ArrayList<>();
    /**
     * Raised by the setters and by setRequiresSave, lowered only after save() has passed the claim
     * to the data store.
     */
    private boolean requiresSave;

    GDClaimData(GDClaim claim) {
        this.claim = claim;
    }

    public Component getGreeting() {
        return this.greeting;
    }

    /**
     * Null removes the greeting.
     */
    public void setGreeting(Component greeting) {
        this.greeting = greeting;
        this.requiresSave = true;
    }

    public void setClaimGroupUniqueId(UUID uniqueId) {
        this.claimGroupUniqueId = uniqueId;
        this.requiresSave = true;
    }

    public UUID getParentUniqueId() {
        return this.parentUniqueId;
    }

    public boolean isUserRenting(GDPermissionUser user) {
        return this.renters.contains(user.getUniqueId());
    }

    List<UUID> getTrusts(TrustType type) {
        // computeIfAbsent stores the new empty list in the map, so callers may add to the returned
        // list and the change is kept.
        return this.trusts.computeIfAbsent(type, k -> new ArrayList<>());
    }

    public void setRequiresSave(boolean requiresSave) {
        this.requiresSave = requiresSave;
    }

    /**
     * Writes the claim's file if anything changed since it was last written.
     */
    public void save() {
        if (this.requiresSave) {
            // The flag is lowered after the store call, so if saveClaim throws it stays up and a
            // later save() tries again.
            RalroLixPlugin.getInstance().dataStore.saveClaim(this.claim);
            this.requiresSave = false;
        }
    }

    public void serialize(ConfigurationNode node) throws SerializationException {
        node.node("uuid").set(this.claim.getUniqueId().toString());
        node.node("world").set(this.claim.getWorldUniqueId().toString());
        node.node("type").set(this.type.getName());
        // Owner must be set before serializing: toString on a null ownerUniqueId throws.
        node.node("owner").set(this.ownerUniqueId.toString());
        // Absent parent, display name, greeting and group are written as null, and deserialize
        // turns a missing string back into null through toUniqueId or toComponent.
        node.node("parent").set(this.parentUniqueId == null ? null : this.parentUniqueId.toString());
        // Each corner is a three-element integer list in x, y, z order, the order toVector reads
        // back.
        node.node("lesser").setList(Integer.class, Arrays.asList(this.lesser.x(), this.lesser.y(), this.lesser.z()));
        node.node("greater").setList(Integer.class, Arrays.asList(this.greater.x(), this.greater.y(), this.greater.z()));
        node.node("identifier").set(this.identifier);
        node.node("display-name").set(this.displayName == null ? null : GsonComponentSerializer.gson().serialize(this.displayName));
        node.node("greeting").set(this.greeting == null ? null : GsonComponentSerializer.gson().serialize(this.greeting));
        node.node("group").set(this.claimGroupUniqueId == null ? null : this.claimGroupUniqueId.toString());
        for (TrustType trustType : TRUST_LEVELS) {
            // getTrusts creates missing lists, so every level in TRUST_LEVELS gets a trust entry,
            // empty lists included.
            node.node("trust", trustType.getName()).setList(String.class, toStrings(this.getTrusts(trustType)));
        }
        node.node("renters").setList(String.class, toStrings(this.renters));
    }

    public void deserialize(ConfigurationNode node) throws SerializationException {
        // A missing type entry reads as basic; the match below ignores case, so BASIC and basic
        // both resolve.
        final String typeName = node.node("type").getString("basic");
        for (ClaimType claimType : CLAIM_TYPES) {
            if (claimType.getName().equalsIgnoreCase(typeName)) {
                this.type = claimType;
            }
        }
        // Owner has no default: the entry must hold a valid UUID string or UUID.fromString throws.
        this.ownerUniqueId = UUID.fromString(node.node("owner").getString());
        this.parentUniqueId = toUniqueId(node.node("parent").getString());
        this.lesser = toVector(node.node("lesser").getList(Integer.class));
        this.greater = toVector(node.node("greater").getList(Integer.class));
        this.identifier = node.node("identifier").getString();
        this.displayName = toComponent(node.node("display-name").getString());
        this.greeting = toComponent(node.node("greeting").getString());
        this.claimGroupUniqueId = toUniqueId(node.node("group").getString());
        for (TrustType trustType : TRUST_LEVELS) {
            // Loaded ids are appended to the lists already held, which are not cleared first; a
            // missing list reads as empty.
            for (String uniqueId : node.node("trust", trustType.getName()).getList(String.class, new ArrayList<>())) {
                this.getTrusts(trustType).add(UUID.fromString(uniqueId));
            }
        }
        for (String uniqueId : node.node("renters").getList(String.class, new ArrayList<>())) {
            this.renters.add(UUID.fromString(uniqueId));
        }
    }

    private static List<String> toStrings(List<UUID> uniqueIds) {
        final List<String> strings = new ArrayList<>();
        for (UUID uniqueId : uniqueIds) {
            strings.add(uniqueId.toString());
        }
        return strings;
    }

    private static UUID toUniqueId(String value) {
        return value == null ? null : UUID.fromString(value);
    }

    private static Vector3i toVector(List<Integer> values) {
        // Example: [10, 64, -5] becomes (10, 64, -5), while [10, 64] or an empty list becomes
        // Vector3i.ZERO.
        return values.size() == 3 ? new Vector3i(values.get(0), values.get(1), values.get(2)) : Vector3i.ZERO;
    }

    private static Component toComponent(String json) {
        return json == null ? null : GsonComponentSerializer.gson().deserialize(json);
    }
}
