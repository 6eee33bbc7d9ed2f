/*
 * Holds one apply choice for each of the four parts a snapshot can write back: claim settings,
 * options, flag permissions and trust. SettingsBuilder starts every part at REPLACE, and build()
 * copies its current values into a new settings object that GDClaimSnapshot.apply reads part by
 * part.
 */
package com.ralrolix.claim;

import com.ralrolix.api.claim.ApplyType;
import com.ralrolix.api.claim.ApplyTypes;
import com.ralrolix.api.claim.SnapshotApplySettings;

/**
 * How each part of a snapshot is written back; REPLACE for every part not set.
 */
public class GDSnapshotApplySettings implements SnapshotApplySettings {

    private final ApplyType claimApplyType;
    private final ApplyType optionApplyType;
    private final ApplyType permissionApplyType;
    private final ApplyType trustApplyType;

    /**
     * Package-private, so code outside this package obtains instances through SettingsBuilder.
     */
    GDSnapshotApplySettings(ApplyType claimApplyType, ApplyType optionApplyType, ApplyType permissionApplyType, ApplyType trustApplyType) {
        this.claimApplyType = claimApplyType;
        this.optionApplyType = optionApplyType;
        this.permissionApplyType = permissionApplyType;
        this.trustApplyType = trustApplyType;
    }

    @Override
    public ApplyType getClaimApplyType() {
        return this.claimApplyType;
    }

    @Override
    public ApplyType getOptionApplyType() {
        return this.optionApplyType;
    }

    @Override
    public ApplyType getPermissionApplyType() {
        return this.permissionApplyType;
    }

    @Override
    public ApplyType getTrustApplyType() {
        return this.trustApplyType;
    }

    public static class SettingsBuilder implements SnapshotApplySettings.Builder {

        /**
         * The setters below accept null; a null choice matches neither IGNORE nor REPLACE in
         * GDClaimSnapshot.apply and so is handled like MERGE.
         */
        private ApplyType claimApplyType = ApplyTypes.REPLACE;
        private ApplyType optionApplyType = ApplyTypes.REPLACE;
        private ApplyType permissionApplyType = ApplyTypes.REPLACE;
        private ApplyType trustApplyType = ApplyTypes.REPLACE;

        @Override
        public SettingsBuilder claimApplyType(ApplyType type) {
            this.claimApplyType = type;
            return this;
        }

        @Override
        public SettingsBuilder optionApplyType(ApplyType type) {
            this.optionApplyType = type;
            return this;
        }

        @Override
        public SettingsBuilder permissionApplyType(ApplyType type) {
            this.permissionApplyType = type;
            return this;
        }

        @Override
        public SettingsBuilder trustApplyType(ApplyType type) {
            this.trustApplyType = type;
            return this;
        }

        @Override
        public SnapshotApplySettings build() {
            // Each build() makes a separate object, so changing the builder afterwards does not
            // alter settings already built.
            return new GDSnapshotApplySettings(this.claimApplyType, this.optionApplyType, this.permissionApplyType, this.trustApplyType);
        }
    }
}
