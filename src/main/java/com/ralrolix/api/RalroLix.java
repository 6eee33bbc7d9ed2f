package com.ralrolix.api;

import com.google.common.base.Preconditions;

/**
 * Static entry point to the plug-in's core and builder registry, set once at start-up.
 */
public final class RalroLix {

    private static Core core;
    private static Registry registry;

    private RalroLix() {
    }

    public static void init(Core core, Registry registry) {
        RalroLix.core = core;
        RalroLix.registry = registry;
    }

    public static Core getCore() {
        return Preconditions.checkNotNull(core, "The core is not started yet");
    }

    public static Registry getRegistry() {
        return Preconditions.checkNotNull(registry, "The registry is not started yet");
    }
}
