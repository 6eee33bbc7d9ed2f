/*
 * Captures a claim's greeting, display name, flag values, option values and trust lists, then the
 * same for its children, each part only when the create settings ask for it. Flag and option
 * values are stored with the source claim's own context stripped from every context set, and apply
 * adds the target claim's context back, so a snapshot taken from one claim can be written onto
 * another. apply walks the parts in a fixed order, claim settings, flags, options, trust, then
 * children, honouring a per-part IGNORE, MERGE or REPLACE choice, and finally forces a save of the
 * target's data.
 */
package com.ralrolix.claim;

import com.ralrolix.RalroLixPlugin;
import com.ralrolix.api.Subject;
import com.ralrolix.api.Tristate;
import com.ralrolix.api.claim.ApplyType;
import com.ralrolix.api.claim.ApplyTypes;
import com.ralrolix.api.claim.Claim;
import com.ralrolix.api.claim.ClaimSnapshot;
import com.ralrolix.api.claim.ClaimSnapshotType;
import com.ralrolix.api.claim.ClaimSnapshotTypes;
import com.ralrolix.api.claim.SnapshotApplySettings;
import com.ralrolix.api.claim.SnapshotCreateSettings;
import com.ralrolix.api.claim.TrustType;
import com.ralrolix.api.permission.Context;
import com.ralrolix.lib.kyori.adventure.text.Component;
import com.ralrolix.permission.GDPermissionHolder;
import com.ralrolix.util.PermissionUtil;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * A claim's settings (greeting, display name), flag and option values, trust lists and
 * children's snapshots, as the create settings asked. Values are kept without the claim's own
 * context, so they can be applied to any claim. The world's blocks are not part of it.
 */
public class GDClaimSnapshot implements ClaimSnapshot {

    private final String name;
    private final ClaimSnapshotType type;
    /**
     * Taken when the snapshot object is built, not when it is applied.
     */
    private final Instant dateCreated = Instant.now();
    /**
     * Holds the unique id of the claim the snapshot was taken from; applyToCreator looks that
     * claim up by it.
     */
    private final UUID creatorUniqueId;
    private final boolean hasClaimSettings;
    private final Component greeting;
    private final Component displayName;
    /**
     * Null when flag values were not copied; getPermissions then returns an empty map.
     */
    private final Map<Subject, Map<Set<Context>, Map<String, String>>> permissions;
    private final Map<Subject, Map<Set<Context>, Map<String, String>>> options;
    /**
     * Null when trust was not copied; otherwise it has one list per level in
     * GDClaimData.TRUST_LEVELS.
     */
    private final Map<TrustType, List<UUID>> trust;
    /**
     * Keyed by child claim id so apply can pair each stored snapshot with the child it came from.
     */
    private final Map<UUID, GDClaimSnapshot> children = new HashMap<>();

    /**
     * The description is not kept: snapshots show their name, values and date only.
     */
    GDClaimSnapshot(GDClaim claim, String name, Component description, SnapshotCreateSettings settings) {
        this.name = name;
        // A null type in the settings falls back to CLAIM.
        this.type = settings.getType() != null ? settings.getType() : ClaimSnapshotTypes.CLAIM;
        this.creatorUniqueId = claim.getUniqueId();
        this.hasClaimSettings = settings.copyClaimSettings();
        // Greeting and display name are read whatever copyClaimSettings says; apply uses them only
        // when hasClaimSettings is true.
        this.greeting = claim.getInternalClaimData().greeting;
        this.displayName = claim.getInternalClaimData().displayName;
        this.permissions = settings.copyPermissions() ? withoutContext(PermissionUtil.getInstance().getPermissions(claim.getPermissionContext()), claim.getPermissionContext()) : null;
        this.options = settings.copyOptions() ? withoutContext(PermissionUtil.getInstance().getOptions(claim.getPermissionContext()), claim.getPermissionContext()) : null;
        if (settings.copyTrust()) {
            this.trust = new HashMap<>();
            for (TrustType trustType : GDClaimData.TRUST_LEVELS) {
                // Each list is copied, so later trust changes on the claim do not alter the
                // snapshot.
                this.trust.put(trustType, new ArrayList<>(claim.getInternalClaimData().getTrusts(trustType)));
            }
        } else {
            this.trust = null;
        }
        if (settings.children()) {
            for (Claim child : claim.getChildren(false)) {
                // Children are snapshotted with the same name and settings, so the recursion
                // reaches every level of the claim tree.
                this.children.put(child.getUniqueId(), new GDClaimSnapshot((GDClaim) child, name, description, settings));
            }
        }
    }

    private static Map<Subject, Map<Set<Context>, Map<String, String>>> withoutContext(Map<GDPermissionHolder, Map<Set<Context>, Map<String, String>>> values,
            Context context) {
        final Map<Subject, Map<Set<Context>, Map<String, String>>> copy = new HashMap<>();
        for (Map.Entry<GDPermissionHolder, Map<Set<Context>, Map<String, String>>> holderEntry : values.entrySet()) {
            for (Map.Entry<Set<Context>, Map<String, String>> entry : holderEntry.getValue().entrySet()) {
                final Set<Context> contexts = new HashSet<>(entry.getKey());
                // Example: a value under {claim A context, world context} is kept under {world
                // context}. Two sets that differ only by the claim context collapse to one key,
                // and the one met later replaces the other.
                contexts.remove(context);
                copy.computeIfAbsent(holderEntry.getKey(), k -> new HashMap<>()).put(contexts, new HashMap<>(entry.getValue()));
            }
        }
        return copy;
    }

    @Override
    public String getName() {
        return this.name;
    }

    public ClaimSnapshotType getType() {
        return this.type;
    }

    @Override
    public Instant getDateCreated() {
        return this.dateCreated;
    }

    @Override
    public Map<Subject, Map<Set<Context>, Map<String, String>>> getPermissions() {
        // Only the outer map is wrapped read-only; the nested maps are returned as held.
        return this.permissions == null ? Collections.emptyMap() : Collections.unmodifiableMap(this.permissions);
    }

    @Override
    public Map<Subject, Map<Set<Context>, Map<String, String>>> getOptions() {
        return this.options == null ? Collections.emptyMap() : Collections.unmodifiableMap(this.options);
    }

    @Override
    public boolean apply(Claim claim) {
        // Default apply settings use REPLACE for every part.
        return this.apply(claim, new GDSnapshotApplySettings.SettingsBuilder().build());
    }

    /**
     * Writes each part the snapshot holds back to the claim: IGNORE skips it, MERGE adds to and
     * overwrites the claim's data, REPLACE clears that part of the claim's data first. Children
     * get their own snapshots back when they still exist.
     */
    @Override
    public boolean apply(Claim claim, SnapshotApplySettings settings) {
        if (!(claim instanceof GDClaim)) {
            // Only GDClaim targets can be written to; any other Claim gets false and is left
            // untouched.
            return false;
        }
        final GDClaim target = (GDClaim) claim;
        final GDClaimData data = target.getInternalClaimData();
        if (this.hasClaimSettings && settings.getClaimApplyType() != ApplyTypes.IGNORE) {
            final boolean replace = settings.getClaimApplyType() == ApplyTypes.REPLACE;
            // MERGE only overwrites with a greeting or display name the snapshot actually has;
            // REPLACE also copies a null, clearing the claim's value.
            if (replace || this.greeting != null) {
                data.greeting = this.greeting;
            }
            if (replace || this.displayName != null) {
                data.displayName = this.displayName;
            }
        }
        // Flags go before options; each call returns at once when that part was not copied or is
        // IGNORE.
        this.applyValues(this.permissions, settings.getPermissionApplyType(), target, false);
        this.applyValues(this.options, settings.getOptionApplyType(), target, true);
        if (this.trust != null && settings.getTrustApplyType() != ApplyTypes.IGNORE) {
            for (Map.Entry<TrustType, List<UUID>> entry : this.trust.entrySet()) {
                final List<UUID> trusted = data.getTrusts(entry.getKey());
                // REPLACE clears only the levels present in the snapshot, then adds its ids; MERGE
                // keeps the existing ids and adds missing ones, with contains keeping each id
                // once.
                if (settings.getTrustApplyType() == ApplyTypes.REPLACE) {
                    trusted.clear();
                }
                for (UUID uniqueId : entry.getValue()) {
                    if (!trusted.contains(uniqueId)) {
                        trusted.add(uniqueId);
                    }
                }
            }
        }
        // Only children present both on the target and in the snapshot are touched; each child
        // apply saves its own data.
        for (Claim child : target.getChildren(false)) {
            final GDClaimSnapshot childSnapshot = this.children.get(child.getUniqueId());
            if (childSnapshot != null) {
                childSnapshot.apply(child, settings);
            }
        }
        // The fields above were written directly, bypassing the setters, so the flag is raised
        // here to make save() write the claim.
        data.setRequiresSave(true);
        data.save();
        return true;
    }

    private void applyValues(Map<Subject, Map<Set<Context>, Map<String, String>>> values, ApplyType applyType, GDClaim target, boolean isOption) {
        if (values == null || applyType == ApplyTypes.IGNORE) {
            return;
        }
        // Options are cleared by the target's context, flags through the target claim itself,
        // before any snapshot value is written.
        if (applyType == ApplyTypes.REPLACE) {
            if (isOption) {
                PermissionUtil.getInstance().clearOptions(target.getPermissionContext());
            } else {
                PermissionUtil.getInstance().clearPermissions(target);
            }
        }
        for (Map.Entry<Subject, Map<Set<Context>, Map<String, String>>> holderEntry : values.entrySet()) {
            // The cast holds for snapshots built here, since the keys come from the
            // GDPermissionHolder map that withoutContext copied.
            final GDPermissionHolder holder = (GDPermissionHolder) holderEntry.getKey();
            for (Map.Entry<Set<Context>, Map<String, String>> entry : holderEntry.getValue().entrySet()) {
                final Set<Context> contexts = new HashSet<>(entry.getKey());
                // The target's context is added back, reversing withoutContext; example: {world
                // context} applied to claim B becomes {world context, claim B context}.
                contexts.add(target.getPermissionContext());
                for (Map.Entry<String, String> value : entry.getValue().entrySet()) {
                    if (isOption) {
                        PermissionUtil.getInstance().setOptionValue(holder, value.getKey(), value.getValue(), contexts);
                    } else {
                        // Only the text true, in any letter case, gives TRUE; every other stored
                        // value becomes FALSE.
                        PermissionUtil.getInstance().setPermissionValue(holder, value.getKey(), Tristate.fromBoolean(Boolean.parseBoolean(value.getValue())),
                                contexts);
                    }
                }
            }
        }
    }

    /**
     * Applies the snapshot to the claim it was taken from; false when that claim is gone.
     */
    @Override
    public boolean applyToCreator() {
        // The claim is looked up by the string form of its unique id; when none is found, apply is
        // never reached and the result is false.
        final GDClaim creator = RalroLixPlugin.getInstance().dataStore.getClaimByIdentifier(this.creatorUniqueId.toString());
        return creator != null && this.apply(creator);
    }
}
