package com.ralrolix.api;

/**
 * A named value of one of the API's fixed catalogs (claim types, trust types...). Values are the
 * constants of their holder classes and are compared by reference.
 */
public abstract class CatalogType {

    private final String name;

    protected CatalogType(String name) {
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
