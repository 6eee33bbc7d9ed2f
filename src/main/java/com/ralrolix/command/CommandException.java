package com.ralrolix.command;

/**
 * A command that cannot go on.
 */
public class CommandException extends Exception {

    private static final long serialVersionUID = 1L;
}
