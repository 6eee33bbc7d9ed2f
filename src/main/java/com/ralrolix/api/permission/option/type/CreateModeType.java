package com.ralrolix.api.permission.option.type;

import com.ralrolix.api.CatalogType;

/**
 * How new claims are measured: by area (full height) or by volume.
 */
public final class CreateModeType extends CatalogType {

    CreateModeType(String name) {
        super(name);
    }
}
