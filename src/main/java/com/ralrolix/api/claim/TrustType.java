package com.ralrolix.api.claim;

/**
 * A trust level given to players on a claim. Values are the constants of TrustTypes and are
 * compared by reference.
 */
public final class TrustType {

    private final String name;

    TrustType(String name) {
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
