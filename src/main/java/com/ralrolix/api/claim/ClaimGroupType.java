package com.ralrolix.api.claim;

/**
 * The kind of a claim group. Values are the constants of ClaimGroupTypes.
 */
public final class ClaimGroupType {

    private final String name;

    ClaimGroupType(String name) {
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
