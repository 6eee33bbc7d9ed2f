package com.ralrolix.api.permission.option.type;

import com.ralrolix.api.CatalogType;

/**
 * A game mode value of an option; undefined leaves the player's mode alone.
 */
public final class GameModeType extends CatalogType {

    GameModeType(String name) {
        super(name);
    }
}
