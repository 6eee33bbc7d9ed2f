/*
 * Holds the plug-in's shared state and starts it in two phases. onConstruct installs the API core
 * and registry, fills the registries, loads configs and messages, and registers the "minecraft"
 * preset. onServerStarting then loads claim data, makes sure every world has a wilderness claim,
 * and registers the commands and the chat listener. The static instance and config holders are set
 * during these phases and stay null before them, so the phases must run in this order and before
 * any getter is used.
 */
package com.ralrolix;

import com.ralrolix.api.RalroLix;
import com.ralrolix.api.claim.ClaimBlockSystem;
import com.ralrolix.api.gui.Icon;
import com.ralrolix.cache.MessageCache;
import com.ralrolix.command.CommandCallback;
import com.ralrolix.command.CommandClaimAbandon;
import com.ralrolix.command.CommandClaimConfirm;
import com.ralrolix.command.CommandClaimCreate;
import com.ralrolix.command.CommandClaimFlagReset;
import com.ralrolix.command.CommandClaimGreeting;
import com.ralrolix.command.CommandClaimGroupAdmin;
import com.ralrolix.command.CommandClaimSnapshot;
import com.ralrolix.command.CommandDebug;
import com.ralrolix.command.CommandGui;
import com.ralrolix.configuration.ConfigHolder;
import com.ralrolix.configuration.MessageConfig;
import com.ralrolix.configuration.MessageDataConfig;
import com.ralrolix.configuration.PresetConfig;
import com.ralrolix.configuration.PresetDescriptionConfig;
import com.ralrolix.configuration.type.ConfigBase;
import com.ralrolix.configuration.type.GlobalConfig;
import com.ralrolix.configuration.type.GuiConfig;
import com.ralrolix.lib.aikar.commands.BaseCommand;
import com.ralrolix.lib.aikar.commands.SpongeCommandManager;
import com.ralrolix.lib.aikar.commands.annotation.CommandAlias;
import com.ralrolix.lib.aikar.commands.annotation.Description;
import com.ralrolix.lib.kyori.adventure.text.Component;
import com.ralrolix.listener.PlayerChatHandler;
import com.ralrolix.permission.GDPermissionHolder;
import com.ralrolix.permission.GDPermissionUser;
import com.ralrolix.registry.ApplyTypeRegistryModule;
import com.ralrolix.registry.ClaimSnapshotTypeRegistryModule;
import com.ralrolix.registry.FlagDefinitionRegistryModule;
import com.ralrolix.registry.GDRegistry;
import com.ralrolix.registry.IconFlagRegistryModule;
import com.ralrolix.registry.OptionDefinitionRegistryModule;
import com.ralrolix.storage.BaseStorage;
import com.ralrolix.util.KyoriUtil;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executor;

import org.spongepowered.api.Sponge;
import org.spongepowered.api.command.CommandCause;
import org.spongepowered.api.service.permission.Subject;
import org.spongepowered.api.world.server.ServerWorld;
import org.spongepowered.plugin.PluginContainer;

/**
 * The plug-in: its data, configs and holders, and its start.
 */
public class RalroLixPlugin {

    /**
     * Replaced each time a RalroLixPlugin is constructed; the most recent one wins.
     */
    private static RalroLixPlugin instance;

    // The holders flag and option values are kept on besides players'.
    public static final GDPermissionHolder GD_DEFINITION_HOLDER = new GDPermissionHolder("default");
    public static final GDPermissionHolder GD_CLAIM_GROUP_HOLDER = new GDPermissionHolder("ralrolix_claim_group");
    public static final GDPermissionHolder GD_TRUST_ACCESSOR_HOLDER = new GDPermissionHolder("ralrolix_accessor");
    public static final GDPermissionHolder GD_TRUST_BUILDER_HOLDER = new GDPermissionHolder("ralrolix_builder");
    public static final GDPermissionHolder GD_TRUST_CONTAINER_HOLDER = new GDPermissionHolder("ralrolix_container");
    public static final GDPermissionHolder GD_TRUST_MANAGER_HOLDER = new GDPermissionHolder("ralrolix_manager");
    public static final GDPermissionHolder GD_TRUST_RESIDENT_HOLDER = new GDPermissionHolder("ralrolix_resident");
    // Owners of admin claims and of the wilderness.
    public static final GDPermissionUser ADMIN_USER = new GDPermissionUser(new UUID(0, 1), "administrator");
    public static final GDPermissionUser WORLD_USER = new GDPermissionUser(new UUID(0, 2), "world");

    public static boolean debugActive = false;
    /**
     * Static and mutable; AREA unless something changes it.
     */
    public static ClaimBlockSystem CLAIM_BLOCK_SYSTEM = ClaimBlockSystem.AREA;
    public static ConfigHolder<GuiConfig> guiConfig;
    private static ConfigHolder<ConfigBase> globalConfig;
    /**
     * -1 means the version has not been read yet; getMajorMinecraftVersion fills this in on its
     * first call.
     */
    private static int majorMinecraftVersion = -1;

    public final PluginContainer pluginContainer;
    public final Path configPath;
    /**
     * Runs tasks on Sponge's asynchronous scheduler, on behalf of this plug-in's container.
     */
    public final Executor executor;
    public MessageDataConfig messageData;
    /**
     * Created in onConstruct but only loaded from disk in onServerStarting.
     */
    public BaseStorage dataStore;
    // The plain text of the confirm label, which marks a message as a confirmation.
    public String translatedConfirm;
    /**
     * Remains null until onServerStarting, so getCommandManager returns null before then.
     */
    private SpongeCommandManager commandManager;

    public RalroLixPlugin(PluginContainer pluginContainer, Path configPath) {
        instance = this;
        this.pluginContainer = pluginContainer;
        this.configPath = configPath;
        this.executor = Sponge.asyncScheduler().executor(pluginContainer);
    }

    public static RalroLixPlugin getInstance() {
        return instance;
    }

    /**
     * First part of the start: messages, configs, registries and the "minecraft" preset.
     */
    public void onConstruct() {
        // Builders and icon flags first: the configs' icons are built with them.
        RalroLix.init(new GDCore(), new GDRegistry());
        IconFlagRegistryModule.getInstance().registerDefaults();
        this.messageData = MessageConfig.MESSAGE_DATA;
        guiConfig = new ConfigHolder<>(new GuiConfig());
        globalConfig = new ConfigHolder<>(new GlobalConfig());
        this.translatedConfirm = KyoriUtil.plainSerializeSpongeComponent(KyoriUtil.getSpongeComponent(MessageCache.getInstance().LABEL_CONFIRM));

        ClaimSnapshotTypeRegistryModule.getInstance().registerDefaults();
        ApplyTypeRegistryModule.getInstance().registerDefaults();
        // Definitions take their texts from the preset's language, so it comes first.
        BaseStorage.PRESET_LANG.put("minecraft", PresetDescriptionConfig.minecraft());
        OptionDefinitionRegistryModule.getInstance().registerDefaults();
        FlagDefinitionRegistryModule.getInstance().registerDefaults();

        // Only constructed here; no claims are read until load runs in onServerStarting.
        this.dataStore = new BaseStorage(this.configPath);
        final Map<String, Icon> groupIcons = new HashMap<>();
        groupIcons.put("admin", Icon.builder().id("minecraft:command_block").title(Component.text("admin")).build());
        groupIcons.put("user", Icon.builder().id("minecraft:player_head").title(Component.text("user")).build());
        // Registered under the same "minecraft" name used as the PRESET_LANG key, with an icon for
        // each of the admin and user groups.
        this.dataStore.registerPreset(new PresetConfig("minecraft", Icon.builder().id("minecraft:grass_block").title(Component.text("minecraft")).build(),
                groupIcons));
    }

    /**
     * Second part, once the worlds exist: claim data, a wilderness claim per world, the
     * commands and the chat listener.
     */
    public void onServerStarting() throws IOException {
        // Loading comes first, so stored claims are already in the store when each world's
        // wilderness claim is fetched or created.
        this.dataStore.load();
        for (ServerWorld world : Sponge.server().worldManager().worlds()) {
            this.dataStore.getOrCreateWildernessClaim(world);
        }

        this.commandManager = new SpongeCommandManager(this.pluginContainer);
        // The group-admin and snapshot commands are each registered twice, once as their main
        // command and once as their alias class.
        final List<BaseCommand> commands = Arrays.asList(new CommandClaimFlagReset(), new CommandClaimGreeting(), new CommandClaimGroupAdmin.GDCommand(),
                new CommandClaimGroupAdmin.AliasCommand(), new CommandClaimSnapshot.GDCommand(), new CommandClaimSnapshot.AliasCommand(), new CommandCallback(),
                new CommandClaimConfirm(), new CommandClaimCreate(), new CommandClaimAbandon(), new CommandDebug(), new CommandGui());
        // The command classes name the main alias by a placeholder, and their descriptions by
        // "%key" message keys.
        final String placeholder = CommandClaimSnapshot.class.getAnnotation(CommandAlias.class).value().substring(1);
        // The first character of the snapshot command's alias is dropped to get the placeholder
        // name. For example, an alias "%abc" yields "abc", which is then replaced by "gd".
        this.commandManager.getCommandReplacements().addReplacement(placeholder, "gd");
        for (BaseCommand command : commands) {
            // getMethods includes inherited public methods, so subcommand methods declared in a
            // superclass are scanned as well.
            for (Method method : command.getClass().getMethods()) {
                final Description description = method.getAnnotation(Description.class);
                // A description such as "%abc" is treated as the message key "abc" and replaced by
                // that message's description text; other descriptions are kept as written.
                if (description != null && description.value().startsWith("%")) {
                    final String key = description.value().substring(1);
                    this.commandManager.getCommandReplacements().addReplacement(key, this.messageData.getDescription(key));
                }
            }
        }
        // Registration waits until every replacement has been added, so the commands' annotations
        // are resolved with the full set of replacements.
        for (BaseCommand command : commands) {
            this.commandManager.registerCommand(command);
        }
        Sponge.eventManager().registerListeners(this.pluginContainer, new PlayerChatHandler());
    }

    public SpongeCommandManager getCommandManager() {
        return this.commandManager;
    }

    // Configs

    public static ConfigHolder<GuiConfig> getGuiConfig() {
        return guiConfig;
    }

    public static ConfigHolder<ConfigBase> getGlobalConfig() {
        return globalConfig;
    }

    /**
     * The config in effect in a world. Worlds have no configs of their own here, so it is the
     * global one.
     */
    public static ConfigHolder<ConfigBase> getActiveConfig(UUID worldUniqueId) {
        return globalConfig;
    }

    public boolean isEconomyModeEnabled() {
        // Read from the global config's data on each call, so it follows whatever that data
        // currently holds.
        return globalConfig.getData().economy.economyMode;
    }

    /**
     * The chat capture plug-in's instance when it is installed, otherwise null.
     */
    public Object getPacketGateProvider() {
        return Sponge.pluginManager().plugin("packetgate").map(PluginContainer::instance).orElse(null);
    }

    /**
     * The minor part of the Minecraft version, e.g. 16 for 1.16.5.
     */
    public static int getMajorMinecraftVersion() {
        // The version is parsed only once and kept in the static field.
        if (majorMinecraftVersion < 0) {
            final String[] parts = Sponge.platform().minecraftVersion().name().split("\\.");
            // "1.16.5" splits into ["1", "16", "5"], giving 16. A name with no dot, such as "21",
            // is parsed whole.
            majorMinecraftVersion = Integer.parseInt(parts.length > 1 ? parts[1] : parts[0]);
        }
        return majorMinecraftVersion;
    }

    // Messages

    /**
     * A command cause is answered through its subject: the player or the console.
     */
    public static void sendMessage(Subject source, Component message) {
        KyoriUtil.sendMessage(source instanceof CommandCause ? ((CommandCause) source).subject() : source, message);
    }

    public static void sendMessage(Subject source, net.kyori.adventure.text.Component message) {
        // A null message sends nothing.
        if (message != null) {
            KyoriUtil.sendMessage(source instanceof CommandCause ? ((CommandCause) source).subject() : source, message);
        }
    }
}
