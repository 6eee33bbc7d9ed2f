package com.ralrolix.api.claim;

/**
 * What the claims of a group share. Values are the constants of ClaimGroupSyncModes.
 */
public final class ClaimGroupSyncMode {

    private final String name;

    ClaimGroupSyncMode(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    @Override
    public String toString() {
        return this.name;
    }
}
