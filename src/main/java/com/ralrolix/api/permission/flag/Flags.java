/*
 * Holds the built-in flags. A flag's permission node is "ralrolix.flag." plus its hyphenated name,
 * so BLOCK_BREAK stores under "ralrolix.flag.block-break".
 */
package com.ralrolix.api.permission.flag;

public final class Flags {

    public static final Flag BLOCK_BREAK = new Flag("block-break");
    public static final Flag COMMAND_EXECUTE = new Flag("command-execute");
    public static final Flag ENTER_CLAIM = new Flag("enter-claim");
    public static final Flag ENTITY_TELEPORT_FROM = new Flag("entity-teleport-from");
    public static final Flag ENTITY_TELEPORT_TO = new Flag("entity-teleport-to");
    public static final Flag EXIT_CLAIM = new Flag("exit-claim");

    private Flags() {
    }
}
