package com.ralrolix.api.claim;

import com.ralrolix.api.RalroLix;

import java.util.UUID;

public interface SnapshotCreateSettings {

    static Builder builder() {
        return RalroLix.getRegistry().createBuilder(Builder.class);
    }

    ClaimSnapshotType getType();

    /**
     * The group to file the snapshot under, or null for none.
     */
    String getGroup();

    /**
     * The player taking the snapshot, or null.
     */
    UUID getUser();

    boolean copyClaimSettings();

    boolean copyOptions();

    boolean copyPermissions();

    boolean copyTrust();

    boolean children();

    interface Builder {

        Builder group(String group);

        Builder user(UUID user);

        Builder type(ClaimSnapshotType type);

        Builder copyClaimSettings(boolean value);

        Builder copyOptions(boolean value);

        Builder copyPermissions(boolean value);

        Builder copyTrust(boolean value);

        Builder children(boolean value);

        /**
         * World blocks cannot be copied on this server: the setting is accepted and ignored.
         */
        Builder createSchematic(boolean value);

        SnapshotCreateSettings build();
    }
}
