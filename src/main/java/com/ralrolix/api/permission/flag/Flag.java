package com.ralrolix.api.permission.flag;

/**
 * A game action a claim allows or denies. Values are the constants of Flags and are compared
 * by reference.
 */
public final class Flag {

    private final String name;

    Flag(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    /**
     * The node its values are stored under.
     */
    public String getPermission() {
        return "ralrolix.flag." + this.name;
    }

    @Override
    public String toString() {
        return this.name;
    }
}
