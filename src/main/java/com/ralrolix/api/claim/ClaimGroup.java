package com.ralrolix.api.claim;

import com.ralrolix.api.RalroLix;

import java.util.UUID;

public interface ClaimGroup {

    static Builder builder() {
        return RalroLix.getRegistry().createBuilder(Builder.class);
    }

    UUID getUniqueId();

    String getName();

    ClaimGroupType getType();

    interface Builder {

        Builder name(String name);

        Builder type(ClaimGroupType type);

        Builder syncMode(ClaimGroupSyncMode mode);

        /**
         * Creates the group, registers it by its lower-cased name and saves it.
         */
        ClaimGroup build();
    }
}
