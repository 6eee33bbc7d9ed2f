// Replacement, written for this plug-in, of the command framework its commands are written for.
package com.ralrolix.lib.aikar.commands;

// Thrown by a handler for an argument it cannot use; the sender gets its message.
public class InvalidCommandArgument extends Exception {

    private static final long serialVersionUID = 1L;

    public InvalidCommandArgument(String message) {
        super(message);
    }
}
