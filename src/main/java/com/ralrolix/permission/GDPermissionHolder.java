package com.ralrolix.permission;

import com.ralrolix.api.Subject;

/**
 * A holder of flag and option values, known by its identifier. Holders are equal when their
 * identifiers are.
 */
public class GDPermissionHolder implements Subject {

    private final String identifier;

    public GDPermissionHolder(String identifier) {
        this.identifier = identifier;
    }

    @Override
    public String getIdentifier() {
        return this.identifier;
    }

    @Override
    public String getFriendlyName() {
        return this.identifier;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof GDPermissionHolder && ((GDPermissionHolder) other).identifier.equals(this.identifier);
    }

    @Override
    public int hashCode() {
        return this.identifier.hashCode();
    }

    @Override
    public String toString() {
        return this.identifier;
    }
}
