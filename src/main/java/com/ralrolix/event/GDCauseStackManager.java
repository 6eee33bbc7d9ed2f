package com.ralrolix.event;

import org.spongepowered.api.Sponge;

/**
 * Pushes and pops causes on the server's cause stack, so that what the plug-in does on a
 * player's behalf is attributed to that player. Only for the server thread.
 */
public class GDCauseStackManager {

    private static final GDCauseStackManager instance = new GDCauseStackManager();

    public static GDCauseStackManager getInstance() {
        return instance;
    }

    public void pushCause(Object cause) {
        Sponge.server().causeStackManager().pushCause(cause);
    }

    public void popCause() {
        Sponge.server().causeStackManager().popCause();
    }
}
