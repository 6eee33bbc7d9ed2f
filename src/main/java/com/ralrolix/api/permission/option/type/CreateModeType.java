package com.ralrolix.api.permission.option.type;

/**
 * How new claims are measured: by area (full height) or by volume.
 */
public final class CreateModeType {

    private final String name;

    CreateModeType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return this.name;
    }
}
