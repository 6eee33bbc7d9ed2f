package com.ralrolix.api.permission;

/**
 * The outcome of a write. Values are the constants of ResultTypes and are compared by reference.
 */
public final class ResultType {

    private final String name;

    ResultType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return this.name;
    }
}
