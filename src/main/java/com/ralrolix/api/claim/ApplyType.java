package com.ralrolix.api.claim;

import com.ralrolix.api.CatalogType;

/**
 * How a part of a snapshot is written back: ignored, merged into the claim's data, or replacing it.
 * Values are the constants of ApplyTypes.
 */
public final class ApplyType extends CatalogType {

    ApplyType(String name) {
        super(name);
    }
}
