/*
 * Holds the values of PLAYER_WEATHER, whose default text "undefined" matches UNDEFINED's name.
 * Other packages cannot add values.
 */
package com.ralrolix.api.permission.option.type;

public final class WeatherTypes {

    public static final WeatherType UNDEFINED = new WeatherType("undefined");
    public static final WeatherType CLEAR = new WeatherType("clear");
    public static final WeatherType DOWNFALL = new WeatherType("downfall");

    private WeatherTypes() {
    }
}
