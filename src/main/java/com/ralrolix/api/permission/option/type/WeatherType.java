package com.ralrolix.api.permission.option.type;

import com.ralrolix.api.CatalogType;

/**
 * A per-player weather value of an option; undefined follows the world.
 */
public final class WeatherType extends CatalogType {

    WeatherType(String name) {
        super(name);
    }
}
