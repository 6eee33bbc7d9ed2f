package com.ralrolix.api.permission;

import com.ralrolix.api.CatalogType;

/**
 * The outcome of a write. Values are the constants of ResultTypes and are compared by reference.
 */
public final class ResultType extends CatalogType {

    ResultType(String name) {
        super(name);
    }
}
