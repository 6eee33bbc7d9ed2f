/*
 * Holds an immutable key and value pair that works as a set or map member. GDClaim builds query
 * sets from these, so equality and hashing go by both parts.
 */
package com.ralrolix.api.permission;

import java.util.Objects;

/**
 * A key=value condition under which a value is stored and looked up.
 */
public final class Context {

    private final String key;
    private final String value;

    public Context(String key, String value) {
        // Null parts are rejected here, so equals and hashCode need no null checks.
        this.key = Objects.requireNonNull(key);
        this.value = Objects.requireNonNull(value);
    }

    public String getKey() {
        return this.key;
    }

    public String getValue() {
        return this.value;
    }

    @Override
    public boolean equals(Object other) {
        // The instanceof test also makes equals(null) return false.
        if (!(other instanceof Context)) {
            return false;
        }
        final Context context = (Context) other;
        return this.key.equals(context.key) && this.value.equals(context.value);
    }

    @Override
    public int hashCode() {
        // Uses the same two fields that equals compares, so equal contexts always hash equally.
        return 31 * this.key.hashCode() + this.value.hashCode();
    }

    @Override
    public String toString() {
        return this.key + "=" + this.value;
    }
}
