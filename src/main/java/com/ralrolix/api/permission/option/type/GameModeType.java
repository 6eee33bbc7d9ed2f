package com.ralrolix.api.permission.option.type;

/**
 * A game mode value of an option; undefined leaves the player's mode alone.
 */
public final class GameModeType {

    private final String name;

    GameModeType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return this.name;
    }
}
