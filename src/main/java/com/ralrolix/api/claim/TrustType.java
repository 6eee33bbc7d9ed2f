package com.ralrolix.api.claim;

import com.ralrolix.api.CatalogType;

/**
 * A trust level given to players on a claim. Values are the constants of TrustTypes and are
 * compared by reference.
 */
public final class TrustType extends CatalogType {

    TrustType(String name) {
        super(name);
    }
}
