// Part of the Sponge server stand-in used to run the plug-in here; not a real server.
package standin.sponge;

import net.kyori.adventure.audience.Audience;
import org.spongepowered.api.Game;
import org.spongepowered.api.MinecraftVersion;
import org.spongepowered.api.Platform;
import org.spongepowered.api.ResourceKey;
import org.spongepowered.api.Server;
import org.spongepowered.api.command.CommandResult;
import org.spongepowered.api.config.ConfigManager;
import org.spongepowered.api.config.ConfigRoot;
import org.spongepowered.api.data.Key;
import org.spongepowered.api.event.Cause;
import org.spongepowered.api.event.CauseStackManager;
import org.spongepowered.api.event.EventContext;
import org.spongepowered.api.event.EventContextKey;
import org.spongepowered.api.item.enchantment.Enchantment;
import org.spongepowered.api.item.inventory.Inventory;
import org.spongepowered.api.item.inventory.ItemStack;
import org.spongepowered.api.item.inventory.ItemStackSnapshot;
import org.spongepowered.api.plugin.PluginManager;
import org.spongepowered.api.registry.BuilderProvider;
import org.spongepowered.api.registry.FactoryProvider;
import org.spongepowered.api.registry.RegistryHolder;
import org.spongepowered.api.registry.RegistryKey;
import org.spongepowered.api.registry.RegistryReference;
import org.spongepowered.api.registry.RegistryType;
import org.spongepowered.api.registry.TypeNotFoundException;
import org.spongepowered.api.scheduler.Task;
import org.spongepowered.api.util.ResettableBuilder;
import org.spongepowered.api.world.server.ServerLocation;
import org.spongepowered.api.world.server.ServerWorld;
import org.spongepowered.api.world.server.WorldManager;
import org.spongepowered.math.vector.Vector3d;
import org.spongepowered.math.vector.Vector3i;
import org.spongepowered.plugin.PluginContainer;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

/**
 * The Game, the Server, the platform, the plug-in manager, the config and world managers, and the
 * builder and factory providers the API's static factories go through.
 */
final class HostGame {

    static final String MINECRAFT_VERSION = "1.16.5";

    private HostGame() {
    }

    // Game and Server both hold the registries (RegistryHolder).
    private static Object registries(final java.lang.reflect.Method method, final Object[] args) {
        switch (method.getName()) {
            case "registry":
                return HostRegistries.get((RegistryType<?>) args[0]);
            case "findRegistry":
                return HostRegistries.find((RegistryType<?>) args[0]);
            default:
                return Proxies.UNHANDLED;
        }
    }

    static Game game(final SpongeHost host) {
        final Platform platform = platform();
        final BuilderProvider builders = new Builders();
        final FactoryProvider factories = new Factories(host);
        final ConfigManager configs = configManager(host);
        final PluginManager plugins = pluginManager(host);
        return Proxies.create(Game.class, "Game{stand-in}", (proxy, method, args) -> {
            switch (method.getName()) {
                case "asyncScheduler":
                    return host.asyncScheduler();
                case "gameDirectory":
                    return host.configDir();
                case "isServerAvailable":
                    return true;
                case "server":
                    return host.server();
                case "systemSubject":
                    return host.console();
                case "platform":
                    return platform;
                case "builderProvider":
                    return builders;
                case "factoryProvider":
                    return factories;
                case "pluginManager":
                    return plugins;
                case "eventManager":
                    return host.events();
                case "configManager":
                    return configs;
                default:
                    return registries(method, args);
            }
        });
    }

    static Server server(final SpongeHost host) {
        final WorldManager worlds = worldManager(host);
        final CauseStackManager causes = causeStackManager(host);
        return Proxies.create(Server.class, "Server{stand-in}", (proxy, method, args) -> {
            switch (method.getName()) {
                case "game":
                    return host.game();
                case "onMainThread":
                    return host.onServerThread();
                case "scheduler":
                    return host.serverScheduler();
                case "commandManager":
                    return host.commands().manager;
                case "onlinePlayers":
                    return host.players();
                case "player":
                    return args[0] instanceof String ? host.player((String) args[0]) : host.player((java.util.UUID) args[0]);
                case "worldManager":
                    return worlds;
                case "audiences":
                    return new ArrayList<Audience>(host.players());
                case "causeStackManager":
                    return causes;
                default:
                    return registries(method, args);
            }
        });
    }

    // Pushed causes, most recent first, above the game at the bottom of the stack.
    private static CauseStackManager causeStackManager(final SpongeHost host) {
        final Deque<Object> stack = new ArrayDeque<>();
        return Proxies.create(CauseStackManager.class, "CauseStackManager", (proxy, method, args) -> {
            switch (method.getName()) {
                case "pushCause":
                    stack.push(args[0]);
                    return proxy;
                case "popCause":
                    if (stack.isEmpty()) {
                        throw new IllegalStateException("The cause stack is empty");
                    }
                    return stack.pop();
                case "peekCause":
                    return stack.isEmpty() ? host.game() : stack.peek();
                case "currentCause":
                    final List<Object> causes = new ArrayList<>(stack);
                    causes.add(host.game());
                    // The cause built here always has an empty event context, whereas Sponge's
                    // current cause carries the context values added to the stack while it is in
                    // use.
                    return Cause.of(EventContext.empty(), causes);
                default:
                    return Proxies.UNHANDLED;
            }
        });
    }

    private static Platform platform() {
        final MinecraftVersion version = Proxies.create(MinecraftVersion.class, "MinecraftVersion{" + MINECRAFT_VERSION + "}", (proxy, method, args) -> {
            switch (method.getName()) {
                case "name":
                    return MINECRAFT_VERSION;
                default:
                    return Proxies.UNHANDLED;
            }
        });
        return Proxies.create(Platform.class, "Platform{stand-in}", (proxy, method, args) -> {
            switch (method.getName()) {
                case "minecraftVersion":
                    return version;
                case "type":
                case "executionType":
                    return Platform.Type.SERVER;
                default:
                    return Proxies.UNHANDLED;
            }
        });
    }

    private static PluginManager pluginManager(final SpongeHost host) {
        return Proxies.create(PluginManager.class, "PluginManager", (proxy, method, args) -> {
            final PluginContainer plugin = host.plugin();
            switch (method.getName()) {
                case "plugins":
                    // Only the host's one plug-in is listed or found by id or by instance, while
                    // Sponge's plug-in manager also holds its own containers, such as the game's
                    // and the API's.
                    return List.of(plugin);
                case "plugin":
                    return plugin.metadata().id().equals(args[0]) ? Optional.of(plugin) : Optional.empty();
                case "fromInstance":
                    return plugin.instance() == args[0] ? Optional.of(plugin) : Optional.empty();
                default:
                    return Proxies.UNHANDLED;
            }
        });
    }

    // The plug-in's config folder is the host's config folder.
    private static ConfigManager configManager(final SpongeHost host) {
        return Proxies.create(ConfigManager.class, "ConfigManager", (proxy, method, args) -> {
            if (!method.getName().equals("pluginConfig")) {
                return Proxies.UNHANDLED;
            }
            final PluginContainer plugin = (PluginContainer) args[0];
            return Proxies.create(ConfigRoot.class, "ConfigRoot{" + plugin.metadata().id() + "}", (root, rootMethod, rootArgs) -> {
                switch (rootMethod.getName()) {
                    case "directory":
                        // On Sponge, pluginConfig gives the plug-in a folder of its own inside the
                        // config folder. Here directory is the shared config folder itself, and
                        // configPath is the plug-in id plus ".conf" in it, which is where Sponge's
                        // sharedConfig puts it.
                        return host.configDir();
                    case "configPath":
                        return host.configDir().resolve(plugin.metadata().id() + ".conf");
                    default:
                        return Proxies.UNHANDLED;
                }
            });
        });
    }

    private static WorldManager worldManager(final SpongeHost host) {
        return Proxies.create(WorldManager.class, "WorldManager", (proxy, method, args) -> {
            // Every lookup sees the host's single world, so world and worldExists match only its
            // key and worlds lists just that one, while Sponge's manager covers every loaded
            // world.
            final ServerWorld world = host.world();
            switch (method.getName()) {
                case "server":
                    return host.server();
                case "world":
                    return world.key().equals(args[0]) ? Optional.of(world) : Optional.empty();
                case "defaultWorld":
                    return world;
                case "worlds":
                    return List.of(world);
                case "worldKeys":
                    return List.of(world.key());
                case "worldExists":
                    return world.key().equals(args[0]);
                case "worldKey":
                    return world.uniqueId().equals(args[0]) ? Optional.of(world.key()) : Optional.empty();
                default:
                    return Proxies.UNHANDLED;
            }
        });
    }

    private static final class Builders implements BuilderProvider {
        /**
         * Only these seven builder types can be provided; any other builder, which a Sponge server
         * could supply, makes provide throw TypeNotFoundException.
         */
        private static final Map<Class<?>, Supplier<?>> BUILDERS = Map.of(
                Key.Builder.class, HostData::keyBuilder,
                ItemStack.Builder.class, HostData::stackBuilder,
                Enchantment.Builder.class, HostData::enchantmentBuilder,
                Task.Builder.class, HostScheduler::taskBuilder,
                Inventory.Builder.class, HostInventories::builder,
                CommandResult.Builder.class, HostCommands::resultBuilder,
                EventContextKey.Builder.class, HostEvents::contextKeyBuilder);

        @Override
        public <T extends ResettableBuilder<?, ? super T>> T provide(final Class<T> builderClass) {
            final Supplier<?> builder = BUILDERS.get(builderClass);
            if (builder == null) {
                throw new TypeNotFoundException("Sponge stand-in has no builder for " + builderClass.getName());
            }
            return builderClass.cast(builder.get());
        }

        @Override
        public String toString() {
            return "BuilderProvider{stand-in}";
        }
    }

    private static final class Factories implements FactoryProvider {
        private final Map<Class<?>, Object> factories;

        Factories(final SpongeHost host) {
            this.factories = Map.of(
                    ResourceKey.Factory.class, new ResourceKey.Factory() {
                        @Override
                        public ResourceKey of(final String namespace, final String value) {
                            return HostRegistries.key(namespace, value);
                        }

                        @Override
                        public ResourceKey of(final PluginContainer plugin, final String value) {
                            return HostRegistries.key(plugin, value);
                        }

                        @Override
                        public ResourceKey resolve(final String formatted) {
                            return HostRegistries.resolve(formatted);
                        }
                    },
                    RegistryType.Factory.class, new RegistryType.Factory() {
                        @Override
                        public <T> RegistryType<T> create(final ResourceKey root, final ResourceKey location) {
                            return HostRegistries.type(root, location);
                        }
                    },
                    RegistryKey.Factory.class, new RegistryKey.Factory() {
                        @Override
                        public <T> RegistryKey<T> of(final RegistryType<T> registry, final ResourceKey location) {
                            return HostRegistries.registryKey(registry, location);
                        }
                    },
                    RegistryReference.Factory.class, new RegistryReference.Factory() {
                        @Override
                        public <T> RegistryReference<T> referenced(final RegistryHolder holder, final RegistryType<T> registry, final T value) {
                            return HostRegistries.referenced(holder, registry, value);
                        }
                    },
                    ItemStack.Factory.class, (ItemStack.Factory) HostData::emptyStack,
                    ItemStackSnapshot.Factory.class, (ItemStackSnapshot.Factory) HostData::emptySnapshot,
                    CommandResult.Factory.class, (CommandResult.Factory) HostCommands::success,
                    ServerLocation.Factory.class, new ServerLocation.Factory() {
                        @Override
                        public ServerLocation create(final ServerWorld world, final Vector3d position) {
                            return HostPlayers.location(world, position);
                        }

                        @Override
                        public ServerLocation create(final ServerWorld world, final Vector3i blockPosition) {
                            return HostPlayers.location(world, blockPosition.toDouble());
                        }

                        @Override
                        public ServerLocation create(final ResourceKey worldKey, final Vector3d position) {
                            return HostPlayers.location(host.world(worldKey), position);
                        }

                        @Override
                        public ServerLocation create(final ResourceKey worldKey, final Vector3i blockPosition) {
                            return HostPlayers.location(host.world(worldKey), blockPosition.toDouble());
                        }
                    });
        }

        @Override
        public <T> T provide(final Class<T> clazz) {
            final Object factory = this.factories.get(clazz);
            if (factory == null) {
                throw new TypeNotFoundException("Sponge stand-in has no factory for " + clazz.getName());
            }
            return clazz.cast(factory);
        }

        @Override
        public String toString() {
            return "FactoryProvider{stand-in}";
        }
    }
}
