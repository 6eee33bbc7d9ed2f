package com.ralrolix.api;

/**
 * A holder of flag and option values: a user or one of the plug-in's own holders.
 */
public interface Subject {

    /**
     * The key values are stored under: a user's unique id, or the holder's name.
     */
    String getIdentifier();

    String getFriendlyName();
}
