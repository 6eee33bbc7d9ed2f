/*
 * Describes a claim group as a value fixed at construction: unique id, name, group type and sync
 * mode. GroupBuilder gathers a name, type and sync mode, then build() creates the group with a
 * fresh random UUID, registers it with the plugin's data store and saves it, in that order.
 */
package com.ralrolix.claim;

import com.google.common.base.Preconditions;
import com.ralrolix.RalroLixPlugin;
import com.ralrolix.api.claim.ClaimGroup;
import com.ralrolix.api.claim.ClaimGroupSyncMode;
import com.ralrolix.api.claim.ClaimGroupSyncModes;
import com.ralrolix.api.claim.ClaimGroupType;
import com.ralrolix.api.claim.ClaimGroupTypes;

import java.util.UUID;

/**
 * A named group of claims. The claims of a group share their flag and option values.
 */
public class GDClaimGroup implements ClaimGroup {

    private final UUID uniqueId;
    private final String name;
    private final ClaimGroupType type;
    private final ClaimGroupSyncMode syncMode;

    public GDClaimGroup(UUID uniqueId, String name, ClaimGroupType type, ClaimGroupSyncMode syncMode) {
        this.uniqueId = uniqueId;
        this.name = name;
        this.type = type;
        this.syncMode = syncMode;
    }

    @Override
    public UUID getUniqueId() {
        return this.uniqueId;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public ClaimGroupType getType() {
        return this.type;
    }

    public ClaimGroupSyncMode getSyncMode() {
        return this.syncMode;
    }

    public static class GroupBuilder implements ClaimGroup.Builder {

        private String name;
        /**
         * Type and sync mode default to ADMIN and ALL when the builder is not told otherwise.
         */
        private ClaimGroupType type = ClaimGroupTypes.ADMIN;
        private ClaimGroupSyncMode syncMode = ClaimGroupSyncModes.ALL;

        @Override
        public GroupBuilder name(String name) {
            this.name = name;
            return this;
        }

        @Override
        public GroupBuilder type(ClaimGroupType type) {
            this.type = type;
            return this;
        }

        @Override
        public GroupBuilder syncMode(ClaimGroupSyncMode mode) {
            this.syncMode = mode;
            return this;
        }

        /**
         * Creates the group, registers it under its lower-cased name and saves it.
         */
        @Override
        public ClaimGroup build() {
            // A name is required; without one checkNotNull throws a NullPointerException before
            // anything is registered.
            Preconditions.checkNotNull(this.name);
            // The name is lower-cased, so Spawn and spawn give groups of the same name; each build
            // still gets a new random id.
            final GDClaimGroup group = new GDClaimGroup(UUID.randomUUID(), this.name.toLowerCase(), this.type, this.syncMode);
            // Registration comes before saving, so the group is already in the store's registry
            // when it is written.
            RalroLixPlugin.getInstance().dataStore.registerClaimGroup(group);
            RalroLixPlugin.getInstance().dataStore.saveClaimGroup(group);
            return group;
        }
    }
}
