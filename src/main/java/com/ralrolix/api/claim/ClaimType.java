package com.ralrolix.api.claim;

/**
 * The kind of a claim. Values are the constants of ClaimTypes and are compared by reference.
 */
public final class ClaimType {

    private final String name;

    ClaimType(String name) {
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
