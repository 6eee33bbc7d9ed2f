package com.ralrolix.api.claim;

import com.ralrolix.api.CatalogType;

/**
 * The kind of a claim. Values are the constants of ClaimTypes and are compared by reference.
 */
public final class ClaimType extends CatalogType {

    ClaimType(String name) {
        super(name);
    }
}
