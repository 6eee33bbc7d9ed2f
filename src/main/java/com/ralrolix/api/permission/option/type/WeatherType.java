package com.ralrolix.api.permission.option.type;

/**
 * A per-player weather value of an option; undefined follows the world.
 */
public final class WeatherType {

    private final String name;

    WeatherType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return this.name;
    }
}
