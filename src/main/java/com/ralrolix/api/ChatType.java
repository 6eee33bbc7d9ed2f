package com.ralrolix.api;

/**
 * Where a message is shown. Values are the constants of ChatTypes and are compared by reference.
 */
public final class ChatType extends CatalogType {

    ChatType(String name) {
        super(name);
    }
}
