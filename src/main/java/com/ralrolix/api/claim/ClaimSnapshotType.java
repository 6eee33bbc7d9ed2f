package com.ralrolix.api.claim;

import com.ralrolix.api.CatalogType;

/**
 * Where a snapshot is filed: with its claim, its user, or in the public or admin lists. Values are
 * the constants of ClaimSnapshotTypes and are compared by reference.
 */
public final class ClaimSnapshotType extends CatalogType {

    ClaimSnapshotType(String name) {
        super(name);
    }
}
