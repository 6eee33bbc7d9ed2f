/*
 * Per-part choices for applying a snapshot, covering claim settings, options, flag values and
 * trust.
 */
package com.ralrolix.api.claim;

import com.ralrolix.api.RalroLix;

public interface SnapshotApplySettings {

    static Builder builder() {
        // Builders come from the registry that RalroLix.init installs; calling this earlier throws
        // because that registry is not yet set.
        return RalroLix.getRegistry().createBuilder(Builder.class);
    }

    ApplyType getClaimApplyType();

    ApplyType getOptionApplyType();

    ApplyType getPermissionApplyType();

    ApplyType getTrustApplyType();

    /**
     * Each part not set is replaced by what the snapshot holds.
     */
    interface Builder {

        Builder claimApplyType(ApplyType type);

        Builder optionApplyType(ApplyType type);

        Builder permissionApplyType(ApplyType type);

        Builder trustApplyType(ApplyType type);

        SnapshotApplySettings build();
    }
}
