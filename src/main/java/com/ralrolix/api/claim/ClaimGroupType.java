package com.ralrolix.api.claim;

import com.ralrolix.api.CatalogType;

/**
 * The kind of a claim group. Values are the constants of ClaimGroupTypes.
 */
public final class ClaimGroupType extends CatalogType {

    ClaimGroupType(String name) {
        super(name);
    }
}
