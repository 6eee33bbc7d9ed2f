// Part of the Sponge server stand-in used to run the plug-in here; not a real server.
package standin.sponge;

import io.leangen.geantyref.TypeToken;
import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.identity.Identified;
import net.kyori.adventure.identity.Identity;
import net.kyori.adventure.text.Component;
import org.spongepowered.api.Game;
import org.spongepowered.api.SystemSubject;
import org.spongepowered.api.command.Command;
import org.spongepowered.api.command.CommandCause;
import org.spongepowered.api.command.CommandResult;
import org.spongepowered.api.command.exception.CommandException;
import org.spongepowered.api.command.manager.CommandFailedRegistrationException;
import org.spongepowered.api.command.manager.CommandManager;
import org.spongepowered.api.command.manager.CommandMapping;
import org.spongepowered.api.command.parameter.ArgumentReader;
import org.spongepowered.api.entity.living.player.server.ServerPlayer;
import org.spongepowered.api.event.Cause;
import org.spongepowered.api.event.EventContext;
import org.spongepowered.api.event.SpongeEventFactory;
import org.spongepowered.api.event.command.ExecuteCommandEvent;
import org.spongepowered.api.event.lifecycle.RegisterCommandEvent;
import org.spongepowered.api.service.permission.Subject;
import org.spongepowered.plugin.PluginContainer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * The command manager: keeps the Command.Raw registered during RegisterCommandEvent and runs a
 * typed line by its root alias, with a CommandCause and an ArgumentReader over the rest of the
 * line, after posting ExecuteCommandEvent.Pre. Errors go to the audience as text; an unknown root
 * gives "Unknown command: root".
 */
final class HostCommands {

    private final SpongeHost host;
    private final Map<String, CommandMapping> mappings = new LinkedHashMap<>();
    final CommandManager manager;

    HostCommands(final SpongeHost host) {
        this.host = host;
        this.manager = Proxies.create(CommandManager.class, "CommandManager", (proxy, method, args) -> {
            switch (method.getName()) {
                case "process":
                    if (args.length == 1) {
                        final SystemSubject console = this.host.console();
                        return this.process(console, console, (String) args[0]);
                    }
                    if (args.length == 2) {
                        return this.process((Subject) args[0], (Audience) args[0], (String) args[1]);
                    }
                    return this.process((Subject) args[0], (Audience) args[1], (String) args[2]);
                case "knownAliases":
                    synchronized (this.mappings) {
                        return new LinkedHashSet<>(this.mappings.keySet());
                    }
                case "knownMappings":
                    synchronized (this.mappings) {
                        return new LinkedHashSet<>(this.mappings.values());
                    }
                case "commandMapping":
                    return Optional.ofNullable(this.mapping((String) args[0]));
                default:
                    return Proxies.UNHANDLED;
            }
        });
    }

    private record Mapping(String primaryAlias, Set<String> allAliases, PluginContainer plugin, Command.Raw command) {
        @Override
        public String toString() {
            return "CommandMapping{" + this.primaryAlias + "}";
        }
    }

    private CommandMapping mapping(final String alias) {
        synchronized (this.mappings) {
            return this.mappings.get(alias.toLowerCase(Locale.ROOT));
        }
    }

    // Each alias is known bare (first registration wins) and as plugin-id:alias.
    CommandMapping register(final PluginContainer plugin, final Command.Raw command, final String alias, final String... aliases) {
        final List<String> names = new ArrayList<>();
        names.add(alias);
        names.addAll(Arrays.asList(aliases));
        final Set<String> all = new LinkedHashSet<>();
        for (final String name : names) {
            if (name.isEmpty() || name.contains(" ")) {
                throw new CommandFailedRegistrationException("Invalid command alias '" + name + "'");
            }
            all.add(name.toLowerCase(Locale.ROOT));
            all.add(plugin.metadata().id() + ":" + name.toLowerCase(Locale.ROOT));
        }
        final Mapping state = new Mapping(alias.toLowerCase(Locale.ROOT), all, plugin, command);
        final CommandMapping mapping = Proxies.create(CommandMapping.class, state, (proxy, method, args) -> {
            switch (method.getName()) {
                case "primaryAlias":
                    return state.primaryAlias();
                case "allAliases":
                    return new LinkedHashSet<>(state.allAliases());
                case "plugin":
                    return Optional.of(state.plugin());
                default:
                    return Proxies.UNHANDLED;
            }
        });
        synchronized (this.mappings) {
            for (final String name : all) {
                this.mappings.putIfAbsent(name, mapping);
            }
        }
        return mapping;
    }

    CommandResult process(final Subject subject, final Audience audience, final String line) {
        String text = line.strip();
        if (text.startsWith("/")) {
            text = text.substring(1);
        }
        final int space = text.indexOf(' ');
        final CommandCause cause = cause(subject, audience);
        // ExecuteCommandEvent.Pre may cancel the command or change it before it is looked up.
        final String originalRoot = space < 0 ? text : text.substring(0, space);
        final String originalRest = space < 0 ? "" : text.substring(space + 1).stripLeading();
        final ExecuteCommandEvent.Pre pre = SpongeEventFactory.createExecuteCommandEventPre(cause.cause(), originalRest, originalRest,
                originalRoot, originalRoot, cause, Optional.empty(), false);
        if (this.host.events().post(pre)) {
            return pre.result().orElseGet(HostCommands::success);
        }
        final String root = pre.command();
        final String rest = pre.arguments();
        final CommandMapping mapping = this.mapping(root);
        if (mapping == null) {
            final Component unknown = Component.text("Unknown command: " + root);
            audience.sendMessage(unknown);
            return new Outcome(false, 0, Optional.of(unknown));
        }
        final Command.Raw command = ((Mapping) Proxies.stateOf(mapping)).command();
        try {
            final CommandResult result = command.process(cause, reader(rest));
            result.errorMessage().ifPresent(audience::sendMessage);
            return result;
        } catch (final CommandException e) {
            final Component message = e.componentMessage() != null ? e.componentMessage() : Component.text(String.valueOf(e.getMessage()));
            audience.sendMessage(message);
            return new Outcome(false, 0, Optional.of(message));
        } catch (final RuntimeException e) {
            System.err.println("[host] command '" + line + "' failed");
            e.printStackTrace();
            final Component message = Component.text("An error occurred while running this command: " + e);
            audience.sendMessage(message);
            return new Outcome(false, 0, Optional.of(message));
        }
    }

    private record CauseState(Subject subject, Audience audience, Cause cause) {
        @Override
        public String toString() {
            return "CommandCause{" + this.subject + "}";
        }
    }

    static CommandCause cause(final Subject subject, final Audience audience) {
        final CauseState s = new CauseState(subject, audience, Cause.of(EventContext.empty(), subject));
        return Proxies.create(CommandCause.class, s, (proxy, method, args) -> {
            if (Proxies.is(method, "sendMessage", Identified.class, Component.class)) {
                s.audience().sendMessage((Identified) args[0], (Component) args[1]);
                return null;
            }
            if (Proxies.is(method, "sendMessage", Identity.class, Component.class)) {
                s.audience().sendMessage((Identity) args[0], (Component) args[1]);
                return null;
            }
            switch (method.getName()) {
                case "subject":
                    return s.subject();
                case "audience":
                    return s.audience();
                case "cause":
                    return s.cause();
                case "location":
                    return s.subject() instanceof ServerPlayer ? Optional.of(((ServerPlayer) s.subject()).serverLocation()) : Optional.empty();
                default:
                    return Proxies.UNHANDLED;
            }
        });
    }

    // A reader over the arguments after the root alias, cursor at 0.
    static ArgumentReader.Mutable reader(final String input) {
        final int[] cursor = {0};
        return Proxies.create(ArgumentReader.Mutable.class, "ArgumentReader{" + input + "}", (proxy, method, args) -> {
            switch (method.getName()) {
                case "input":
                    return input;
                case "totalLength":
                    return input.length();
                case "cursor":
                    return cursor[0];
                case "remainingLength":
                    return input.length() - cursor[0];
                case "parsed":
                    return input.substring(0, cursor[0]);
                case "remaining":
                    return input.substring(cursor[0]);
                case "canRead":
                    return cursor[0] < input.length();
                case "peekCharacter":
                    return input.charAt(cursor[0]);
                case "skipWhitespace":
                    while (cursor[0] < input.length() && Character.isWhitespace(input.charAt(cursor[0]))) {
                        cursor[0]++;
                    }
                    return null;
                // These three names read up to the next whitespace, so quote marks stay in the
                // word. Sponge's parseString instead reads a quoted string as one argument,
                // without its quotes.
                case "peekString":
                case "parseString":
                case "parseUnquotedString":
                    int end = cursor[0];
                    while (end < input.length() && !Character.isWhitespace(input.charAt(end))) {
                        end++;
                    }
                    final String word = input.substring(cursor[0], end);
                    if (!method.getName().equals("peekString")) {
                        cursor[0] = end;
                    }
                    return word;
                default:
                    return Proxies.UNHANDLED;
            }
        });
    }

    record Outcome(boolean isSuccess, int result, Optional<Component> errorMessage) implements CommandResult {
    }

    static CommandResult success() {
        return new Outcome(true, 1, Optional.empty());
    }

    static CommandResult.Builder resultBuilder() {
        final Object[] state = {1, null};
        return Proxies.create(CommandResult.Builder.class, "CommandResult.Builder", (proxy, method, args) -> {
            switch (method.getName()) {
                case "result":
                    state[0] = args[0];
                    return proxy;
                case "error":
                    state[1] = args[0];
                    return proxy;
                case "reset":
                    state[0] = 1;
                    state[1] = null;
                    return proxy;
                case "build":
                    return new Outcome(state[1] == null, (int) state[0], Optional.ofNullable((Component) state[1]));
                default:
                    return Proxies.UNHANDLED;
            }
        });
    }

    // The RegisterCommandEvent<Command.Raw> the host posts once at start.
    static final class Registration implements RegisterCommandEvent<Command.Raw> {
        private final HostCommands commands;
        private final Cause cause;
        private final Game game;

        Registration(final HostCommands commands, final Cause cause, final Game game) {
            this.commands = commands;
            this.cause = cause;
            this.game = game;
        }

        @Override
        public Result<Command.Raw> register(final PluginContainer container, final Command.Raw command, final String alias, final String... aliases) {
            final CommandMapping mapping = this.commands.register(container, command, alias, aliases);
            return new Result<>() {
                @Override
                public Result<Command.Raw> register(final PluginContainer container, final Command.Raw command, final String alias, final String... aliases) {
                    return Registration.this.register(container, command, alias, aliases);
                }

                @Override
                public CommandMapping mapping() {
                    return mapping;
                }
            };
        }

        @Override
        public TypeToken<Command.Raw> paramType() {
            return TypeToken.get(Command.Raw.class);
        }

        @Override
        public Game game() {
            return this.game;
        }

        @Override
        public Cause cause() {
            return this.cause;
        }
    }
}
