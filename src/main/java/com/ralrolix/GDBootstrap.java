/*
 * Entry point that the server builds. It hands start-up to RalroLixPlugin in two steps:
 * onConstruct creates the plug-in and runs its first phase, then onServerStarting runs the second
 * phase and logs the claim count.
 */
package com.ralrolix;

import com.google.inject.Inject;

import java.io.IOException;
import java.nio.file.Path;

import org.apache.logging.log4j.Logger;
import org.spongepowered.api.Server;
import org.spongepowered.api.config.ConfigDir;
import org.spongepowered.api.event.Listener;
import org.spongepowered.api.event.lifecycle.ConstructPluginEvent;
import org.spongepowered.api.event.lifecycle.StartingEngineEvent;
import org.spongepowered.plugin.PluginContainer;
import org.spongepowered.plugin.builtin.jvm.Plugin;

/**
 * The plug-in's entry class, built by the server. It creates the plug-in and starts it on the
 * server's lifecycle events.
 */
@Plugin("ralrolix")
public class GDBootstrap {

    /**
     * Set by the constructor, so getInstance returns null until the server has built this class.
     */
    private static GDBootstrap instance;

    public final PluginContainer pluginContainer;
    public final Logger logger;
    private final Path configPath;

    @Inject
    public GDBootstrap(final PluginContainer pluginContainer, final Logger logger, @ConfigDir(sharedRoot = false) final Path configPath) {
        instance = this;
        this.pluginContainer = pluginContainer;
        this.logger = logger;
        this.configPath = configPath;
    }

    public static GDBootstrap getInstance() {
        return instance;
    }

    @Listener
    public void onConstruct(final ConstructPluginEvent event) {
        // The RalroLixPlugin constructor stores the new object as its static instance, which
        // onServerStarting later reaches through getInstance.
        new RalroLixPlugin(this.pluginContainer, this.configPath).onConstruct();
    }

    @Listener
    public void onServerStarting(final StartingEngineEvent<Server> event) throws IOException {
        // Depends on onConstruct having run first; otherwise getInstance returns null.
        RalroLixPlugin.getInstance().onServerStarting();
        this.logger.info("Started with " + RalroLixPlugin.getInstance().dataStore.getAllClaims().size() + " claims");
    }
}
