// Replacement, written for this plug-in, of the command framework its commands are written for.
package com.ralrolix.lib.aikar.commands;

import com.ralrolix.lib.aikar.commands.annotation.CommandAlias;
import com.ralrolix.lib.aikar.commands.annotation.Default;
import com.ralrolix.lib.aikar.commands.annotation.Subcommand;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.kyori.adventure.text.Component;
import org.spongepowered.api.Sponge;
import org.spongepowered.api.command.Command;
import org.spongepowered.api.command.CommandCause;
import org.spongepowered.api.command.CommandCompletion;
import org.spongepowered.api.command.CommandResult;
import org.spongepowered.api.command.manager.CommandFailedRegistrationException;
import org.spongepowered.api.command.parameter.ArgumentReader;
import org.spongepowered.api.event.Listener;
import org.spongepowered.api.event.lifecycle.RegisterCommandEvent;
import org.spongepowered.plugin.PluginContainer;

// Holds the command objects of the plug-in, registers one Sponge command per root alias and
// dispatches typed lines to the annotated handler methods.
public class SpongeCommandManager {

    static final String NO_PERMISSION = "You do not have permission to use this command.";
    static final String PLAYER_ONLY = "This command can only be run by a player.";

    private final PluginContainer plugin;
    private final CommandReplacements replacements = new CommandReplacements(this);
    private final List<BaseCommand> commands = new ArrayList<>();
    // Built from the commands and replacements when first needed; null when stale.
    private Map<String, RootCommand> rootCommands;

    public SpongeCommandManager(PluginContainer plugin) {
        this.plugin = plugin;
        Sponge.eventManager().registerListeners(plugin, this);
    }

    public CommandReplacements getCommandReplacements() {
        return this.replacements;
    }

    public synchronized void registerCommand(BaseCommand command) {
        if (command.manager != null) {
            throw new IllegalArgumentException(command.getClass().getName() + " is already registered");
        }
        final boolean classRoot = command.getClass().isAnnotationPresent(CommandAlias.class);
        final List<RegisteredCommand> found = new ArrayList<>();
        // Only methods with @Subcommand, @Default or @CommandAlias are commands.
        for (Method method : command.getClass().getMethods()) {
            final boolean methodRoot = method.isAnnotationPresent(CommandAlias.class);
            if (Modifier.isStatic(method.getModifiers())
                    || !(methodRoot || method.isAnnotationPresent(Subcommand.class) || method.isAnnotationPresent(Default.class))) {
                continue;
            }
            if (!classRoot && !methodRoot) {
                throw new IllegalArgumentException(command.getClass().getName() + "." + method.getName() + " has no root: its class has no @CommandAlias");
            }
            found.add(new RegisteredCommand(command, method, this.replacements));
        }
        // Reflection gives no stable order: handlers are kept sorted by path, then method name.
        found.sort(Comparator.comparing(RegisteredCommand::getPrefSubCommand).thenComparing(registered -> registered.method.getName()));
        command.registeredCommands.addAll(found);
        command.manager = this;
        this.commands.add(command);
        this.rootCommands = null;
    }

    public synchronized RootCommand getRootCommand(String name) {
        return this.roots().get(name.toLowerCase(Locale.ROOT));
    }

    @Listener
    public void onRegisterCommands(final RegisterCommandEvent<Command.Raw> event) {
        for (String alias : this.roots().keySet()) {
            if (alias.indexOf('%') >= 0) {
                this.plugin.logger().warn("A command alias placeholder has no replacement; that root is not registered.");
                continue;
            }
            try {
                event.register(this.plugin, new RawCommand(alias), alias);
            } catch (CommandFailedRegistrationException e) {
                this.plugin.logger().error("Could not register the command /" + alias, e);
            }
        }
    }

    synchronized void invalidateRoots() {
        this.rootCommands = null;
    }

    void logError(String message, Throwable thrown) {
        this.plugin.logger().error(message, thrown);
    }

    static void reply(CommandCause cause, String text) {
        cause.audience().sendMessage(Component.text(text));
    }

    private synchronized Map<String, RootCommand> roots() {
        if (this.rootCommands == null) {
            final Map<String, RootCommand> roots = new LinkedHashMap<>();
            for (BaseCommand command : this.commands) {
                final CommandAlias classAlias = command.getClass().getAnnotation(CommandAlias.class);
                for (RegisteredCommand registered : command.registeredCommands) {
                    // A class-level @Subcommand prefixes nothing: the method's path is complete.
                    if (classAlias != null && registered.path != null) {
                        for (String alias : this.aliases(classAlias)) {
                            roots.computeIfAbsent(alias, RootCommand::new).add(registered.path, registered);
                        }
                    }
                    final CommandAlias methodAlias = registered.method.getAnnotation(CommandAlias.class);
                    if (methodAlias != null) {
                        for (String alias : this.aliases(methodAlias)) {
                            roots.computeIfAbsent(alias, RootCommand::new).add(Collections.emptyList(), registered);
                        }
                    }
                }
            }
            this.rootCommands = roots;
        }
        return this.rootCommands;
    }

    private List<String> aliases(CommandAlias alias) {
        final List<String> aliases = new ArrayList<>();
        for (String name : this.replacements.replace(alias.value()).split("\\|")) {
            if (!name.isBlank()) {
                aliases.add(name.trim().toLowerCase(Locale.ROOT));
            }
        }
        return aliases;
    }

    private record Result(boolean isSuccess, int result) implements CommandResult {

        @Override
        public Optional<Component> errorMessage() {
            return Optional.empty();
        }
    }

    // The Sponge command of one root alias; it looks the root up on each call, so commands
    // registered or replacements added later are seen.
    private final class RawCommand implements Command.Raw {

        private final String alias;

        RawCommand(String alias) {
            this.alias = alias;
        }

        @Override
        public CommandResult process(CommandCause cause, ArgumentReader.Mutable arguments) {
            final RootCommand root = SpongeCommandManager.this.getRootCommand(this.alias);
            if (root == null) {
                reply(cause, "Unknown command: " + this.alias);
                return new Result(false, 0);
            }
            final boolean ran = root.process(cause, arguments.remaining());
            return new Result(ran, ran ? 1 : 0);
        }

        /**
         * This stub always returns an empty list, unlike the real framework, which offers argument
         * completions from its registered command completions.
         */
        @Override
        public List<CommandCompletion> complete(CommandCause cause, ArgumentReader.Mutable arguments) {
            // The host has no tab key.
            return Collections.emptyList();
        }

        @Override
        public boolean canExecute(CommandCause cause) {
            return true;
        }

        @Override
        public Optional<Component> shortDescription(CommandCause cause) {
            final RootCommand root = SpongeCommandManager.this.getRootCommand(this.alias);
            final String description = root == null ? "" : root.shortDescription();
            return description.isEmpty() ? Optional.empty() : Optional.of(Component.text(description));
        }

        @Override
        public Optional<Component> extendedDescription(CommandCause cause) {
            final RootCommand root = SpongeCommandManager.this.getRootCommand(this.alias);
            final List<String> help = root == null ? Collections.emptyList() : root.help(cause);
            return help.isEmpty() ? Optional.empty() : Optional.of(Component.text(String.join("\n", help)));
        }

        @Override
        public Component usage(CommandCause cause) {
            final RootCommand root = SpongeCommandManager.this.getRootCommand(this.alias);
            final List<String> usages = root == null ? Collections.emptyList() : root.usages(cause);
            return Component.text(usages.isEmpty() ? "/" + this.alias : String.join("\n", usages));
        }
    }
}
