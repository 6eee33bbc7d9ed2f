package com.ralrolix.api.claim;

/**
 * Where a snapshot is filed: with its claim, its user, or in the public or admin lists. Values are
 * the constants of ClaimSnapshotTypes and are compared by reference.
 */
public final class ClaimSnapshotType {

    private final String name;

    ClaimSnapshotType(String name) {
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
