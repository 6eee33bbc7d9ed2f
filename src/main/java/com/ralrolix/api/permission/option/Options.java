/*
 * Declares the built-in options, each with a name, the class its stored text is read as, and a
 * default text. Its id, and the key its values are stored under, is "ralrolix:" plus the name,
 * such as "ralrolix:bonus-blocks". GDClaim.getOptionValue returns the default text unchanged when
 * the holder has no value under the claim's contexts, so this text is what a reader gets when
 * nothing is set.
 */
package com.ralrolix.api.permission.option;

import com.ralrolix.api.Tristate;
import com.ralrolix.api.permission.option.type.GameModeType;
import com.ralrolix.api.permission.option.type.WeatherType;

public final class Options {

    // Claims and claim blocks
    public static final Option<Double> ABANDON_RETURN_RATIO = new Option<>("abandon-return-ratio", Double.class, "1.0");
    /**
     * The diamond infers T from the field's declared type, so the Class argument must be that same
     * class or the line will not compile.
     */
    public static final Option<Integer> BLOCKS_ACCRUED_PER_HOUR = new Option<>("blocks-accrued-per-hour", Integer.class, "120");
    public static final Option<Integer> BONUS_BLOCKS = new Option<>("bonus-blocks", Integer.class, "0");
    /**
     * The default here is "-1", while the snapshot and size limits below default to "0"; a reader
     * gets these as two different values.
     */
    public static final Option<Integer> CREATE_LIMIT = new Option<>("create-limit", Integer.class, "-1");
    public static final Option<Integer> INITIAL_BLOCKS = new Option<>("initial-blocks", Integer.class, "1024");
    public static final Option<Integer> MAX_ACCRUED_BLOCKS = new Option<>("max-accrued-blocks", Integer.class, "80000");
    public static final Option<Integer> MAX_CLAIM_BLOCKS = new Option<>("max-claim-blocks", Integer.class, "-1");
    /**
     * MAX_LEVEL and MIN_LEVEL default to "256" and "0", giving a default band of 0 to 256.
     * MIN_SIZE_Y and MAX_SIZE_Y both default to "0".
     */
    public static final Option<Integer> MAX_LEVEL = new Option<>("max-level", Integer.class, "256");
    public static final Option<Integer> MAX_SIZE_Y = new Option<>("max-size-y", Integer.class, "0");
    public static final Option<Integer> MAX_SNAPSHOT_CLAIM = new Option<>("max-snapshot-claim", Integer.class, "0");
    public static final Option<Integer> MAX_SNAPSHOT_USER = new Option<>("max-snapshot-user", Integer.class, "0");
    public static final Option<Integer> MIN_LEVEL = new Option<>("min-level", Integer.class, "0");
    public static final Option<Integer> MIN_SIZE_Y = new Option<>("min-size-y", Integer.class, "0");
    // Economy
    public static final Option<Double> ECONOMY_BLOCK_COST = new Option<>("economy-block-cost", Double.class, "1.0");
    /**
     * The default is half of ECONOMY_BLOCK_COST's default: "0.5" against "1.0".
     */
    public static final Option<Double> ECONOMY_BLOCK_SELL_RETURN = new Option<>("economy-block-sell-return", Double.class, "0.5");
    public static final Option<Integer> RENT_LIMIT = new Option<>("rent-limit", Integer.class, "-1");
    public static final Option<Double> TAX_RATE = new Option<>("tax-rate", Double.class, "1.0");
    // Players in claims
    public static final Option<Boolean> PLAYER_DENY_FLIGHT = new Option<>("player-deny-flight", Boolean.class, "false");
    public static final Option<Boolean> PLAYER_DENY_GODMODE = new Option<>("player-deny-godmode", Boolean.class, "false");
    public static final Option<Boolean> PLAYER_DENY_HUNGER = new Option<>("player-deny-hunger", Boolean.class, "false");
    public static final Option<Double> PLAYER_FLY_SPEED = new Option<>("player-fly-speed", Double.class, "0");
    /**
     * The class given is the catalog class, so the default text "undefined" is the name of
     * GameModeTypes.UNDEFINED. PLAYER_WEATHER likewise names WeatherTypes.UNDEFINED.
     */
    public static final Option<GameModeType> PLAYER_GAMEMODE = new Option<>("player-gamemode", GameModeType.class, "undefined");
    public static final Option<Double> PLAYER_HEALTH_REGEN = new Option<>("player-health-regen", Double.class, "0");
    public static final Option<Boolean> PLAYER_ITEM_DROP_LOCK = new Option<>("player-item-drop-lock", Boolean.class, "false");
    /**
     * The Tristate options default to the text "undefined", while the Boolean options default to
     * "false".
     */
    public static final Option<Tristate> PLAYER_KEEP_INVENTORY = new Option<>("player-keep-inventory", Tristate.class, "undefined");
    public static final Option<Tristate> PLAYER_KEEP_LEVEL = new Option<>("player-keep-level", Tristate.class, "undefined");
    public static final Option<Double> PLAYER_TELEPORT_COST = new Option<>("player-teleport-cost", Double.class, "0");
    public static final Option<Integer> PLAYER_TELEPORT_DELAY = new Option<>("player-teleport-delay", Integer.class, "0");
    public static final Option<Double> PLAYER_WALK_SPEED = new Option<>("player-walk-speed", Double.class, "0");
    public static final Option<WeatherType> PLAYER_WEATHER = new Option<>("player-weather", WeatherType.class, "undefined");
    public static final Option<Boolean> PVP_COMBAT_COMMAND = new Option<>("pvp-combat-command", Boolean.class, "false");
    public static final Option<Boolean> PVP_COMBAT_TELEPORT = new Option<>("pvp-combat-teleport", Boolean.class, "false");
    public static final Option<Boolean> RAID = new Option<>("raid", Boolean.class, "false");

    private Options() {
    }
}
