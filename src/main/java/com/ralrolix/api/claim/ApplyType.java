package com.ralrolix.api.claim;

/**
 * How a part of a snapshot is written back: ignored, merged into the claim's data, or replacing it.
 * Values are the constants of ApplyTypes.
 */
public final class ApplyType {

    private final String name;

    ApplyType(String name) {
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
