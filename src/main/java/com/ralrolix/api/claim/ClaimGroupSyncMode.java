package com.ralrolix.api.claim;

import com.ralrolix.api.CatalogType;

/**
 * What the claims of a group share. Values are the constants of ClaimGroupSyncModes.
 */
public final class ClaimGroupSyncMode extends CatalogType {

    ClaimGroupSyncMode(String name) {
        super(name);
    }
}
