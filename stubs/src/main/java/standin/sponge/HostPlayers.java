// Part of the Sponge server stand-in used to run the plug-in here; not a real server.
package standin.sponge;

import net.kyori.adventure.audience.MessageType;
import net.kyori.adventure.identity.Identity;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.title.Title;
import org.spongepowered.api.ResourceKey;
import org.spongepowered.api.SystemSubject;
import org.spongepowered.api.data.DataTransactionResult;
import org.spongepowered.api.data.Keys;
import org.spongepowered.api.entity.living.player.server.ServerPlayer;
import org.spongepowered.api.item.inventory.Container;
import org.spongepowered.api.item.inventory.Inventory;
import org.spongepowered.api.util.Tristate;
import org.spongepowered.api.world.server.ServerLocation;
import org.spongepowered.api.world.server.ServerWorld;
import org.spongepowered.math.vector.Vector3d;
import org.spongepowered.math.vector.Vector3i;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

/**
 * Players, the console (a SystemSubject holding every permission), the world and locations. What
 * a player or the console receives is printed: "[name] text", "[name action bar] text",
 * "[name title] text" ("[name subtitle] text", "[name title times] in 500 ms, stay 3500 ms, out 1000 ms").
 */
final class HostPlayers {

    static final ResourceKey OVERWORLD = HostRegistries.key(ResourceKey.MINECRAFT_NAMESPACE, "overworld");
    private static final Vector3i WORLD_MIN = new Vector3i(-30_000_000, 0, -30_000_000);
    private static final Vector3i WORLD_MAX = new Vector3i(29_999_999, 255, 29_999_999);

    private HostPlayers() {
    }

    static UUID playerId(final String name) {
        return UUID.nameUUIDFromBytes(("player:" + name).getBytes());
    }

    // Prints a received component, one output line per text line, each with the prefix.
    static void receive(final SpongeHost host, final String prefix, final Component message) {
        final List<String> lines = new ArrayList<>();
        for (final String line : Text.render(message).split("\n", -1)) {
            lines.add(prefix + " " + line);
        }
        host.print(lines);
    }

    // The audience calls every Audience default ends in; null when the method is not one of them.
    private static Object audience(final SpongeHost host, final String name, final Method method, final Object[] args) {
        // Only these three Audience calls print anything here; other Audience output, such as
        // sounds or boss bars, gets no line, unlike a real server, which sends it to the client.
        if (Proxies.is(method, "sendMessage", Identity.class, Component.class, MessageType.class)) {
            receive(host, "[" + name + "]", (Component) args[1]);
            return Boolean.TRUE;
        }
        if (Proxies.is(method, "sendActionBar", Component.class)) {
            receive(host, "[" + name + " action bar]", (Component) args[0]);
            return Boolean.TRUE;
        }
        if (Proxies.is(method, "showTitle", Title.class)) {
            final Title title = (Title) args[0];
            receive(host, "[" + name + " title]", title.title());
            if (!Text.plain(title.subtitle()).isEmpty()) {
                receive(host, "[" + name + " subtitle]", title.subtitle());
            }
            if (title.times() != null) {
                host.print(List.of("[" + name + " title times] in " + title.times().fadeIn().toMillis() + " ms, stay "
                        + title.times().stay().toMillis() + " ms, out " + title.times().fadeOut().toMillis() + " ms"));
            }
            return Boolean.TRUE;
        }
        return null;
    }

    static final class PlayerState {
        final String name;
        final UUID uniqueId;
        final boolean op;
        final Set<String> permissions = new HashSet<>();
        Vector3d position = new Vector3d(0, 64, 0);
        Container container;
        Component customName;
        boolean online = true;

        PlayerState(final String name, final boolean op) {
            this.name = name;
            this.uniqueId = playerId(name);
            this.op = op;
        }

        // A granted node also grants the nodes under it (a.b grants a.b.c).
        boolean has(final String permission) {
            if (this.op) {
                return true;
            }
            for (final String node : this.permissions) {
                if (permission.equals(node) || permission.startsWith(node + ".")) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public String toString() {
            return "ServerPlayer{" + this.name + "}";
        }
    }

    static PlayerState state(final ServerPlayer player) {
        return (PlayerState) Proxies.stateOf(player);
    }

    static ServerPlayer player(final SpongeHost host, final PlayerState s) {
        return Proxies.create(ServerPlayer.class, s, (proxy, method, args) -> {
            if (audience(host, s.name, method, args) != null) {
                return null;
            }
            final ServerPlayer player = (ServerPlayer) proxy;
            switch (method.getName()) {
                case "name":
                    return s.name;
                case "uniqueId":
                    return s.uniqueId;
                case "identifier":
                    return s.uniqueId.toString();
                case "friendlyIdentifier":
                    return Optional.of(s.name);
                case "associatedObject":
                    return Optional.of(proxy);
                case "isOnline":
                    return s.online;
                case "hasPermission":
                    return s.has((String) args[0]);
                case "permissionValue":
                    // A node that was never granted gives FALSE here, never UNDEFINED, whereas
                    // Sponge's permission subjects report UNDEFINED for a node that is not set.
                    return Tristate.fromBoolean(s.has((String) args[0]));
                case "world":
                    return host.world();
                case "position":
                    return s.position;
                case "location":
                    return location(host.world(), s.position);
                case "setPosition":
                    s.position = (Vector3d) args[0];
                    return true;
                case "setLocation":
                    s.position = ((ServerLocation) args[0]).position();
                    return true;
                case "get":
                case "offer":
                    // Of the player's data only the custom name is kept (none until offered).
                    if (args.length == 0 || !Keys.CUSTOM_NAME.equals(args[0])) {
                        return Proxies.UNHANDLED;
                    }
                    if (args.length == 1) {
                        return Optional.ofNullable(s.customName);
                    }
                    s.customName = (Component) args[1];
                    return DataTransactionResult.successNoData();
                case "openInventory":
                    if (args.length == 0) {
                        return s.container != null && s.container.isOpen() ? Optional.of(s.container) : Optional.empty();
                    }
                    return Optional.of(open(host, player, s, (Inventory) args[0], args.length > 1 ? (Component) args[1] : Component.empty()));
                case "closeInventory":
                    if (s.container == null || !s.container.isOpen()) {
                        return false;
                    }
                    HostInventories.state(s.container).open = false;
                    host.print(List.of("[" + s.name + " menu closed]"));
                    return true;
                default:
                    return Proxies.UNHANDLED;
            }
        });
    }

    // Opening a menu replaces the one open before (without a close line, as the client shows it).
    private static Container open(final SpongeHost host, final ServerPlayer player, final PlayerState s, final Inventory inventory, final Component title) {
        if (s.container != null) {
            HostInventories.state(s.container).open = false;
        }
        s.container = HostInventories.open(host, player, inventory, title);
        return s.container;
    }

    static SystemSubject console(final SpongeHost host) {
        return Proxies.create(SystemSubject.class, "SystemSubject{console}", (proxy, method, args) -> {
            if (audience(host, "console", method, args) != null) {
                return null;
            }
            switch (method.getName()) {
                case "identifier":
                    return "console";
                case "friendlyIdentifier":
                    return Optional.of("console");
                case "associatedObject":
                    return Optional.of(proxy);
                case "hasPermission":
                    return true;
                case "permissionValue":
                    return Tristate.TRUE;
                default:
                    return Proxies.UNHANDLED;
            }
        });
    }

    static ServerWorld world(final SpongeHost host) {
        final UUID id = UUID.nameUUIDFromBytes(("world:" + OVERWORLD).getBytes());
        return Proxies.create(ServerWorld.class, "ServerWorld{" + OVERWORLD + "}", (proxy, method, args) -> {
            switch (method.getName()) {
                case "key":
                    return OVERWORLD;
                case "uniqueId":
                    return id;
                case "min":
                    return WORLD_MIN;
                case "max":
                    return WORLD_MAX;
                case "isLoaded":
                    return true;
                case "engine":
                    return host.server();
                case "players":
                    return host.players();
                case "location":
                    if (args.length == 1 && args[0] instanceof Vector3i) {
                        return location((ServerWorld) proxy, ((Vector3i) args[0]).toDouble());
                    }
                    if (args.length == 1 && args[0] instanceof Vector3d) {
                        return location((ServerWorld) proxy, (Vector3d) args[0]);
                    }
                    return Proxies.UNHANDLED;
                default:
                    return Proxies.UNHANDLED;
            }
        });
    }

    record Place(ServerWorld world, Vector3d position) {
        @Override
        public String toString() {
            return "ServerLocation{" + this.world.key() + " " + this.position + "}";
        }
    }

    static ServerLocation location(final ServerWorld world, final Vector3d position) {
        final Place place = new Place(world, position);
        final Vector3i block = new Vector3i(position.floorX(), position.floorY(), position.floorZ());
        return Proxies.value(ServerLocation.class, place, (proxy, method, args) -> {
            switch (method.getName()) {
                case "world":
                    return world;
                case "worldKey":
                    return world.key();
                case "worldIfAvailable":
                    return Optional.of(world);
                case "isAvailable":
                case "isValid":
                    return true;
                case "inWorld":
                    return world.equals(args[0]);
                case "position":
                    return position;
                case "blockPosition":
                    return block;
                case "chunkPosition":
                    return new Vector3i(block.x() >> 4, 0, block.z() >> 4);
                case "x":
                    return position.x();
                case "y":
                    return position.y();
                case "z":
                    return position.z();
                case "blockX":
                    return block.x();
                case "blockY":
                    return block.y();
                case "blockZ":
                    return block.z();
                case "withWorld":
                    return location((ServerWorld) args[0], position);
                case "withPosition":
                    return location(world, (Vector3d) args[0]);
                case "withBlockPosition":
                    return location(world, ((Vector3i) args[0]).toDouble());
                default:
                    return Proxies.UNHANDLED;
            }
        });
    }
}
