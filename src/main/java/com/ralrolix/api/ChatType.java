package com.ralrolix.api;

/**
 * Where a message is shown. Values are the constants of ChatTypes and are compared by reference.
 */
public final class ChatType {

    private final String name;

    ChatType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return this.name;
    }
}
