/*
 * Holds the values of PLAYER_GAMEMODE, whose default text "undefined" is UNDEFINED's name. Other
 * packages cannot add modes, since GameModeType's constructor is package-private.
 */
package com.ralrolix.api.permission.option.type;

public final class GameModeTypes {

    public static final GameModeType UNDEFINED = new GameModeType("undefined");
    public static final GameModeType ADVENTURE = new GameModeType("adventure");
    public static final GameModeType CREATIVE = new GameModeType("creative");
    public static final GameModeType SURVIVAL = new GameModeType("survival");
    public static final GameModeType SPECTATOR = new GameModeType("spectator");

    private GameModeTypes() {
    }
}
