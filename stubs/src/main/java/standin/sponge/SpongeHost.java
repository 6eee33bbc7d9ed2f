// Part of the Sponge server stand-in used to run the plug-in here; not a real server.
package standin.sponge;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import io.leangen.geantyref.TypeToken;
import net.kyori.adventure.text.Component;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.message.ParameterizedMessageFactory;
import org.apache.logging.log4j.simple.SimpleLogger;
import org.apache.logging.log4j.util.PropertiesUtil;
import org.spongepowered.api.Game;
import org.spongepowered.api.ResourceKey;
import org.spongepowered.api.Server;
import org.spongepowered.api.Sponge;
import org.spongepowered.api.SystemSubject;
import org.spongepowered.api.config.ConfigDir;
import org.spongepowered.api.entity.living.player.PlayerChatFormatter;
import org.spongepowered.api.entity.living.player.server.ServerPlayer;
import org.spongepowered.api.event.Cause;
import org.spongepowered.api.event.EventContext;
import org.spongepowered.api.event.SpongeEventFactory;
import org.spongepowered.api.event.message.PlayerChatEvent;
import org.spongepowered.api.item.inventory.Container;
import org.spongepowered.api.world.server.ServerWorld;
import org.spongepowered.math.vector.Vector3d;
import org.spongepowered.plugin.PluginContainer;
import org.spongepowered.plugin.metadata.PluginMetadata;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Field;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * The Sponge server stand-in (the host): loads the plug-in named by META-INF/sponge_plugins.json on
 * the class path, fires its lifecycle events and runs console lines on one server thread, printing
 * what players and the console receive. Not a real server: see the README, "Stand-ins and
 * replacements".
 *
 * <p>Console lines: {@code join <name> [op]}, {@code as <name>}, {@code grant <node>},
 * {@code tp <x> <y> <z>}, {@code /<command>} (as the current player), {@code console /<command>},
 * {@code click <slot> [left|right|shift-left|shift-right]}; any other text is the current player's
 * chat.</p>
 */
public final class SpongeHost {

    private static final long WAIT_SECONDS = 60;
    private static final List<String> CLICK_KINDS = List.of("left", "right", "shift-left", "shift-right");

    // Carries the binding annotation of the plug-in's config folder for Guice.
    @ConfigDir(sharedRoot = false)
    private static Path configDirBinding;

    private final Path configDir;
    private final boolean echo;
    private final ExecutorService serverExecutor;
    private final ExecutorService asyncExecutor;
    private volatile Thread serverThread;
    private final Object idleLock = new Object();
    private int pending;
    private final Object outputLock = new Object();
    private List<String> capture;

    private final Game game;
    private final Server server;
    private final SystemSubject console;
    private final ServerWorld world;
    private final HostEvents events = new HostEvents();
    private final HostCommands commands = new HostCommands(this);
    private final HostScheduler serverScheduler = new HostScheduler(this, true);
    private final HostScheduler asyncScheduler = new HostScheduler(this, false);
    private final Map<String, ServerPlayer> players = new LinkedHashMap<>();
    private ServerPlayer current;
    private PluginContainer plugin;

    private SpongeHost(final Path configDir, final boolean echo) {
        this.configDir = configDir.toAbsolutePath().normalize();
        this.echo = echo;
        this.serverExecutor = Executors.newSingleThreadExecutor(runnable -> {
            final Thread thread = new Thread(runnable, "Server thread");
            thread.setDaemon(true);
            this.serverThread = thread;
            return thread;
        });
        this.asyncExecutor = Executors.newSingleThreadExecutor(runnable -> {
            final Thread thread = new Thread(runnable, "Async scheduler thread");
            thread.setDaemon(true);
            return thread;
        });
        this.game = HostGame.game(this);
        this.server = HostGame.server(this);
        this.console = HostPlayers.console(this);
        this.world = HostPlayers.world(this);
    }

    // Console mode: args[0] is the config folder (default ./run); lines come from stdin.
    public static void main(final String[] args) throws IOException {
        final SpongeHost host = start(Paths.get(args.length > 0 ? args[0] : "./run"), true);
        final BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            host.exec(line);
        }
        host.stop();
    }

    // In-process start (tests): nothing is printed to stdout, exec returns the lines instead.
    public static SpongeHost start(final Path configDir) {
        return start(configDir, false);
    }

    private static SpongeHost start(final Path configDir, final boolean echo) {
        final SpongeHost host = new SpongeHost(configDir, echo);
        host.runAndWait(host::boot);
        return host;
    }

    // Runs one console line as typed and returns what was printed for it, once every queued task
    // (sync and async, including those they queue) is done.
    public synchronized List<String> exec(final String line) {
        return this.exec(() -> this.run(line));
    }

    // Runs code on the server thread (tests) and returns what was printed, as for a console line.
    public synchronized List<String> exec(final Runnable action) {
        synchronized (this.outputLock) {
            this.capture = new ArrayList<>();
        }
        final List<String> lines;
        try {
            this.runAndWait(action);
        } finally {
            synchronized (this.outputLock) {
                lines = this.capture;
                this.capture = null;
            }
        }
        return lines;
    }

    // Fires StoppingEngineEvent<Server>, ends the host's threads and resets the static game so a
    // new host can start in the same JVM.
    public synchronized void stop() {
        try {
            // Only StoppingEngineEvent is posted on stop; Sponge goes on to post StoppedGameEvent
            // as well, which no listener receives here.
            this.runAndWait(() -> this.events.post(SpongeEventFactory.createStoppingEngineEvent(this.lifecycleCause(), this.server, this.game,
                    TypeToken.get(Server.class))));
        } finally {
            this.serverExecutor.shutdownNow();
            this.asyncExecutor.shutdownNow();
            try {
                final Field field = Sponge.class.getDeclaredField("game");
                field.setAccessible(true);
                if (field.get(null) == this.game) {
                    field.set(null, null);
                }
            } catch (final ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot reset Sponge.game", e);
            }
        }
    }

    // ---- start

    private void boot() {
        try {
            Files.createDirectories(this.configDir);
        } catch (final IOException e) {
            throw new IllegalStateException("Cannot create " + this.configDir, e);
        }
        final Injector injector = Guice.createInjector(new AbstractModule() {
            @Override
            protected void configure() {
                this.bind(Game.class).toInstance(SpongeHost.this.game);
                this.requestStaticInjection(Sponge.class);
            }
        });
        final JsonObject metadata = pluginJson();
        final String id = metadata.get("id").getAsString();
        // The plug-in's logger is a log4j SimpleLogger that prints INFO and above to System.err,
        // prefixed with the plug-in id and without a timestamp; Sponge instead hands out a logger
        // that follows the server's log4j configuration.
        final Logger logger = new SimpleLogger(id, Level.INFO, true, false, false, false, null, ParameterizedMessageFactory.INSTANCE,
                new PropertiesUtil(new Properties()), System.err);
        final Object[] instance = {null};
        this.plugin = pluginContainer(metadata, logger, instance);
        final Class<?> entryClass;
        try {
            entryClass = Class.forName(metadata.get("entrypoint").getAsString(), true, SpongeHost.class.getClassLoader());
        } catch (final ClassNotFoundException e) {
            throw new IllegalStateException("Plug-in entry class not found", e);
        }
        final ConfigDir configDirAnnotation;
        try {
            configDirAnnotation = SpongeHost.class.getDeclaredField("configDirBinding").getAnnotation(ConfigDir.class);
        } catch (final NoSuchFieldException e) {
            throw new IllegalStateException(e);
        }
        instance[0] = injector.createChildInjector(new AbstractModule() {
            @Override
            protected void configure() {
                this.bind(PluginContainer.class).toInstance(SpongeHost.this.plugin);
                this.bind(Logger.class).toInstance(logger);
                // Only @ConfigDir(sharedRoot = false) is bound, and it is bound to the given
                // folder itself. Sponge also binds the shared config root (sharedRoot = true) and
                // places each plug-in's own folder under it, named by the plug-in id.
                this.bind(Path.class).annotatedWith(configDirAnnotation).toInstance(SpongeHost.this.configDir);
            }
        }).getInstance(entryClass);
        this.events.registerListeners(this.plugin, instance[0]);
        final Cause cause = this.lifecycleCause();
        this.events.post(SpongeEventFactory.createConstructPluginEvent(cause, this.game, this.plugin));
        this.events.post(SpongeEventFactory.createStartingEngineEvent(cause, this.server, this.game, TypeToken.get(Server.class)));
        this.events.post(new HostCommands.Registration(this.commands, cause, this.game));
        // Only these four lifecycle events are posted, in this order, and each has a cause that
        // holds just the game. Sponge posts further lifecycle events around them, such as
        // LoadedGameEvent and the registry events, so listeners for those never run here.
        this.events.post(SpongeEventFactory.createStartedEngineEvent(cause, this.server, this.game, TypeToken.get(Server.class)));
    }

    private Cause lifecycleCause() {
        return Cause.of(EventContext.empty(), this.game);
    }

    // plugins[0] of the first META-INF/sponge_plugins.json on the class path.
    private static JsonObject pluginJson() {
        try {
            final Enumeration<URL> urls = SpongeHost.class.getClassLoader().getResources("META-INF/sponge_plugins.json");
            if (!urls.hasMoreElements()) {
                throw new IllegalStateException("No META-INF/sponge_plugins.json on the class path");
            }
            try (Reader reader = new InputStreamReader(urls.nextElement().openStream(), StandardCharsets.UTF_8)) {
                // Only the first sponge_plugins.json on the class path is read, and only
                // plugins[0] within it, so exactly one plug-in is loaded. Sponge loads every entry
                // of every such file it finds.
                return new JsonParser().parse(reader).getAsJsonObject().getAsJsonArray("plugins").get(0).getAsJsonObject();
            }
        } catch (final IOException e) {
            throw new IllegalStateException("Cannot read META-INF/sponge_plugins.json", e);
        }
    }

    private static Optional<String> optional(final JsonObject json, final String member) {
        final JsonElement element = json.get(member);
        return element == null || element.isJsonNull() ? Optional.empty() : Optional.of(element.getAsString());
    }

    private static PluginContainer pluginContainer(final JsonObject json, final Logger logger, final Object[] instance) {
        final String id = json.get("id").getAsString();
        // This metadata answers only id, entrypoint, name and description. Any other non-default
        // member, such as version, throws UnsupportedOperationException through Proxies, whereas
        // Sponge's metadata answers all of them.
        final PluginMetadata metadata = Proxies.create(PluginMetadata.class, "PluginMetadata{" + id + "}", (proxy, method, args) -> {
            switch (method.getName()) {
                case "id":
                    return id;
                case "entrypoint":
                    return json.get("entrypoint").getAsString();
                case "name":
                    return optional(json, "name");
                case "description":
                    return optional(json, "description");
                default:
                    return Proxies.UNHANDLED;
            }
        });
        return Proxies.create(PluginContainer.class, "PluginContainer{" + id + "}", (proxy, method, args) -> {
            switch (method.getName()) {
                case "metadata":
                    return metadata;
                case "logger":
                    return logger;
                case "instance":
                    return instance[0];
                case "locateResource":
                    // Resources are looked up on the class path, relative to its root.
                    final URL url = SpongeHost.class.getClassLoader().getResource(((URI) args[0]).getPath().replaceFirst("^/", ""));
                    try {
                        return url == null ? Optional.empty() : Optional.of(url.toURI());
                    } catch (final URISyntaxException e) {
                        throw new IllegalStateException(e);
                    }
                default:
                    return Proxies.UNHANDLED;
            }
        });
    }

    // ---- console lines

    private void run(final String line) {
        final String text = line.strip();
        if (text.isEmpty()) {
            return;
        }
        final String[] words = text.split("\\s+");
        switch (words[0]) {
            case "join":
                if (words.length == 2 || words.length == 3 && words[2].equals("op")) {
                    this.join(words[1], words.length == 3);
                    return;
                }
                break;
            case "as":
                if (words.length == 2) {
                    final Optional<ServerPlayer> player = this.player(words[1]);
                    if (player.isPresent()) {
                        this.current = player.get();
                    } else {
                        this.host("No player named " + words[1] + " is online");
                    }
                    return;
                }
                break;
            case "grant":
                if (words.length == 2) {
                    this.withPlayer(player -> HostPlayers.state(player).permissions.add(words[1]));
                    return;
                }
                break;
            case "tp":
                if (words.length == 4 && isNumber(words[1]) && isNumber(words[2]) && isNumber(words[3])) {
                    final Vector3d position = new Vector3d(Double.parseDouble(words[1]), Double.parseDouble(words[2]), Double.parseDouble(words[3]));
                    this.withPlayer(player -> HostPlayers.state(player).position = position);
                    return;
                }
                break;
            case "click":
                if ((words.length == 2 || words.length == 3 && CLICK_KINDS.contains(words[2])) && words[1].matches("\\d+")) {
                    this.withPlayer(player -> this.click(player, Integer.parseInt(words[1]), words.length == 3 ? words[2] : "left"));
                    return;
                }
                break;
            case "console":
                if (words.length > 1) {
                    this.commands.process(this.console, this.console, text.substring("console".length()).strip());
                    return;
                }
                break;
            default:
                break;
        }
        if (text.startsWith("/")) {
            this.withPlayer(player -> this.commands.process(player, player, text.substring(1)));
        } else {
            this.withPlayer(player -> this.chat(player, text));
        }
    }

    private static boolean isNumber(final String word) {
        return word.matches("-?\\d+(\\.\\d+)?");
    }

    private void withPlayer(final java.util.function.Consumer<ServerPlayer> action) {
        if (this.current == null) {
            this.host("No player: join <name> first");
            return;
        }
        action.accept(this.current);
    }

    private void host(final String message) {
        this.print(List.of("[host] " + message));
    }

    private void join(final String name, final boolean op) {
        final Optional<ServerPlayer> online = this.player(name);
        if (online.isPresent()) {
            this.current = online.get();
            this.host(name + " is already online");
            return;
        }
        final ServerPlayer player = HostPlayers.player(this, new HostPlayers.PlayerState(name, op));
        synchronized (this.players) {
            this.players.put(name.toLowerCase(Locale.ROOT), player);
        }
        this.current = player;
    }

    private void click(final ServerPlayer player, final int slot, final String kind) {
        final Optional<Container> container = player.openInventory();
        if (!container.isPresent()) {
            this.host(player.name() + " has no open menu");
            return;
        }
        if (slot >= container.get().capacity()) {
            this.host("The menu has no slot " + slot + " (slots 0 to " + (container.get().capacity() - 1) + ")");
            return;
        }
        HostInventories.click(this, player, container.get(), slot, kind);
    }

    // Posts PlayerChatEvent; unless cancelled, every player receives "<name> text".
    private void chat(final ServerPlayer player, final String text) {
        final Component message = Component.text(text);
        final PlayerChatFormatter formatter = (sender, target, body, original) -> Optional.of(Component.text("<" + sender.name() + "> ").append(body));
        final PlayerChatEvent event = SpongeEventFactory.createPlayerChatEvent(Cause.of(EventContext.empty(), player), this.server,
                Optional.of(this.server), formatter, Optional.of(formatter), message, message);
        // The audience the event holds is checked only for presence. Unless the event is
        // cancelled, the message then goes to every joined player, not to that audience, so a
        // listener that sets a narrower audience does not narrow who receives the message, unlike
        // in Sponge.
        if (this.events.post(event) || !event.audience().isPresent()) {
            return;
        }
        final PlayerChatFormatter used = event.chatFormatter().orElse(formatter);
        for (final ServerPlayer target : this.players()) {
            used.format(player, target, event.message(), event.originalMessage()).ifPresent(target::sendMessage);
        }
    }

    // ---- threads and output

    void print(final List<String> lines) {
        synchronized (this.outputLock) {
            if (this.capture != null) {
                this.capture.addAll(lines);
            }
            if (this.echo) {
                lines.forEach(System.out::println);
            }
        }
    }

    boolean onServerThread() {
        return Thread.currentThread() == this.serverThread;
    }

    void post(final boolean sync, final Runnable task) {
        synchronized (this.idleLock) {
            this.pending++;
        }
        try {
            (sync ? this.serverExecutor : this.asyncExecutor).execute(() -> {
                try {
                    task.run();
                } catch (final Throwable e) {
                    System.err.println("[host] task failed on " + Thread.currentThread().getName());
                    e.printStackTrace();
                } finally {
                    this.done();
                }
            });
        } catch (final RejectedExecutionException e) {
            this.done();
            throw new IllegalStateException("The host has stopped", e);
        }
    }

    private void done() {
        synchronized (this.idleLock) {
            this.pending--;
            this.idleLock.notifyAll();
        }
    }

    // Runs the action on the server thread, waits until both queues are idle and rethrows what the
    // action threw.
    private void runAndWait(final Runnable action) {
        if (this.onServerThread()) {
            throw new IllegalStateException("The host cannot wait for itself on the server thread");
        }
        final RuntimeException[] failure = {null};
        this.post(true, () -> {
            try {
                action.run();
            } catch (final RuntimeException e) {
                failure[0] = e;
            }
        });
        final long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(WAIT_SECONDS);
        synchronized (this.idleLock) {
            while (this.pending > 0) {
                final long left = deadline - System.nanoTime();
                if (left <= 0) {
                    throw new IllegalStateException("Tasks still running after " + WAIT_SECONDS + " s");
                }
                try {
                    TimeUnit.NANOSECONDS.timedWait(this.idleLock, left);
                } catch (final InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new IllegalStateException("Interrupted while waiting for the host", e);
                }
            }
        }
        if (failure[0] != null) {
            throw failure[0];
        }
    }

    // ---- what the other parts of the host read

    Game game() {
        return this.game;
    }

    Server server() {
        return this.server;
    }

    SystemSubject console() {
        return this.console;
    }

    ServerWorld world() {
        return this.world;
    }

    ServerWorld world(final ResourceKey key) {
        if (!this.world.key().equals(key)) {
            throw new IllegalArgumentException("No world " + key);
        }
        return this.world;
    }

    Path configDir() {
        return this.configDir;
    }

    PluginContainer plugin() {
        return this.plugin;
    }

    HostEvents events() {
        return this.events;
    }

    HostCommands commands() {
        return this.commands;
    }

    HostScheduler serverScheduler() {
        return this.serverScheduler;
    }

    HostScheduler asyncScheduler() {
        return this.asyncScheduler;
    }

    List<ServerPlayer> players() {
        synchronized (this.players) {
            return List.copyOf(this.players.values());
        }
    }

    Optional<ServerPlayer> player(final String name) {
        synchronized (this.players) {
            return Optional.ofNullable(this.players.get(name.toLowerCase(Locale.ROOT)));
        }
    }

    Optional<ServerPlayer> player(final UUID uniqueId) {
        return this.players().stream().filter(p -> p.uniqueId().equals(uniqueId)).findFirst();
    }
}
