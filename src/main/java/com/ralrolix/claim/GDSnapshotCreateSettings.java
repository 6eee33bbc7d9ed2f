/*
 * Records what a new snapshot should copy, claim settings, options, flag permissions, trust lists
 * and children, together with a snapshot type, a group name and a user id. The builder starts with
 * every copy flag true and the type CLAIM, and build() passes itself to the private constructor,
 * which copies each field into a fixed settings object. GDClaimSnapshot reads the type and copy
 * flags when it is constructed and passes the same settings down to each child snapshot.
 */
package com.ralrolix.claim;

import com.ralrolix.api.claim.ClaimSnapshotType;
import com.ralrolix.api.claim.ClaimSnapshotTypes;
import com.ralrolix.api.claim.SnapshotCreateSettings;

import java.util.UUID;

/**
 * What a new snapshot copies; by default everything, filed with the claim.
 */
public class GDSnapshotCreateSettings implements SnapshotCreateSettings {

    private final ClaimSnapshotType type;
    /**
     * Group name and user id are null unless set on the builder; no default is given.
     */
    private final String group;
    private final UUID user;
    private final boolean claimSettings;
    private final boolean options;
    private final boolean permissions;
    private final boolean trust;
    private final boolean children;

    /**
     * Private so that the builder is the only way to make settings; each field is read from the
     * builder once, so later builder changes do not reach this object.
     */
    private GDSnapshotCreateSettings(SettingsBuilder builder) {
        this.type = builder.type;
        this.group = builder.group;
        this.user = builder.user;
        this.claimSettings = builder.claimSettings;
        this.options = builder.options;
        this.permissions = builder.permissions;
        this.trust = builder.trust;
        this.children = builder.children;
    }

    @Override
    public ClaimSnapshotType getType() {
        return this.type;
    }

    @Override
    public String getGroup() {
        return this.group;
    }

    @Override
    public UUID getUser() {
        return this.user;
    }

    @Override
    public boolean copyClaimSettings() {
        return this.claimSettings;
    }

    @Override
    public boolean copyOptions() {
        return this.options;
    }

    @Override
    public boolean copyPermissions() {
        return this.permissions;
    }

    @Override
    public boolean copyTrust() {
        return this.trust;
    }

    @Override
    public boolean children() {
        return this.children;
    }

    public static class SettingsBuilder implements SnapshotCreateSettings.Builder {

        /**
         * A type set to null here is accepted; GDClaimSnapshot then falls back to CLAIM.
         */
        private ClaimSnapshotType type = ClaimSnapshotTypes.CLAIM;
        private String group;
        private UUID user;
        private boolean claimSettings = true;
        private boolean options = true;
        private boolean permissions = true;
        private boolean trust = true;
        /**
         * With children true, every direct child and, through recursion, every deeper descendant
         * is snapshotted with these same settings.
         */
        private boolean children = true;

        @Override
        public SettingsBuilder group(String group) {
            this.group = group;
            return this;
        }

        @Override
        public SettingsBuilder user(UUID user) {
            this.user = user;
            return this;
        }

        @Override
        public SettingsBuilder type(ClaimSnapshotType type) {
            this.type = type;
            return this;
        }

        @Override
        public SettingsBuilder copyClaimSettings(boolean value) {
            this.claimSettings = value;
            return this;
        }

        @Override
        public SettingsBuilder copyOptions(boolean value) {
            this.options = value;
            return this;
        }

        @Override
        public SettingsBuilder copyPermissions(boolean value) {
            this.permissions = value;
            return this;
        }

        @Override
        public SettingsBuilder copyTrust(boolean value) {
            this.trust = value;
            return this;
        }

        @Override
        public SettingsBuilder children(boolean value) {
            this.children = value;
            return this;
        }

        /**
         * The blocks of the world cannot be copied on this server, so a schematic is never made:
         * the value is checked and left unused.
         */
        @Override
        public SettingsBuilder createSchematic(boolean value) {
            // Returns the builder unchanged, keeping calls chainable.
            return this;
        }

        @Override
        public SnapshotCreateSettings build() {
            return new GDSnapshotCreateSettings(this);
        }
    }
}
