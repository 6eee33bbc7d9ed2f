// Replacement, written for this plug-in, of the command framework its commands are written for.
package com.ralrolix.lib.aikar.commands;

import com.ralrolix.lib.aikar.commands.annotation.CommandPermission;
import com.ralrolix.lib.aikar.commands.annotation.Default;
import com.ralrolix.lib.aikar.commands.annotation.Description;
import com.ralrolix.lib.aikar.commands.annotation.Optional;
import com.ralrolix.lib.aikar.commands.annotation.Subcommand;
import com.ralrolix.lib.aikar.commands.annotation.Syntax;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.util.ComponentMessageThrowable;
import org.spongepowered.api.command.CommandCause;
import org.spongepowered.api.entity.living.player.server.ServerPlayer;

// One annotated handler method of a command object: its path, permissions, help data and parameters.
public class RegisteredCommand {

    final BaseCommand scope;
    final Method method;
    // Words under the class root: the @Subcommand path, empty for @Default, null when the method
    // is reached only through its own @CommandAlias.
    final List<String> path;
    private final Set<String> permissions;
    private final String syntax;
    private final String description;
    private final CommandReplacements replacements;
    private final boolean playerOnly;
    // String parameters after the issuer; the last one takes the rest of the line unless a
    // trailing String[] follows.
    private final int stringCount;
    private final int requiredCount;
    private final boolean restArray;

    RegisteredCommand(BaseCommand scope, Method method, CommandReplacements replacements) {
        this.scope = scope;
        this.method = method;
        this.replacements = replacements;
        final Subcommand subcommand = method.getAnnotation(Subcommand.class);
        if (subcommand != null) {
            this.path = List.of(subcommand.value().trim().split("\\s+"));
        } else if (method.isAnnotationPresent(Default.class)) {
            this.path = Collections.emptyList();
        } else {
            this.path = null;
        }

        final Set<String> permissions = new LinkedHashSet<>();
        final CommandPermission classPermission = scope.getClass().getAnnotation(CommandPermission.class);
        if (classPermission != null) {
            permissions.add(classPermission.value());
        }
        final CommandPermission methodPermission = method.getAnnotation(CommandPermission.class);
        if (methodPermission != null) {
            permissions.add(methodPermission.value());
        }
        this.permissions = Collections.unmodifiableSet(permissions);
        final Syntax syntax = method.getAnnotation(Syntax.class);
        this.syntax = syntax == null ? null : syntax.value();
        final Description description = method.getAnnotation(Description.class);
        this.description = description == null ? null : description.value();

        // After an issuer that must be a CommandCause or a ServerPlayer, this stub binds only
        // String parameters plus an optional trailing String[], and it throws at registration for
        // any other signature. The real framework instead resolves many parameter and issuer types
        // through its context resolvers.
        final Class<?>[] types = method.getParameterTypes();
        if (types.length == 0 || (types[0] != CommandCause.class && types[0] != ServerPlayer.class)) {
            throw new IllegalArgumentException(this.name() + ": the first parameter must be a CommandCause or a ServerPlayer");
        }
        this.playerOnly = types[0] == ServerPlayer.class;
        this.restArray = types.length > 1 && types[types.length - 1] == String[].class;
        this.stringCount = types.length - 1 - (this.restArray ? 1 : 0);
        int required = 0;
        for (int i = 1; i <= this.stringCount; i++) {
            if (types[i] != String.class) {
                throw new IllegalArgumentException(this.name() + ": parameter " + (i + 1) + " must be a String (or a trailing String[])");
            }
            if (!method.getParameters()[i].isAnnotationPresent(Optional.class)) {
                required = i;
            }
        }
        this.requiredCount = required;
        method.setAccessible(true);
    }

    public String getPrefSubCommand() {
        return this.path == null ? "" : String.join(" ", this.path);
    }

    public Set<String> getRequiredPermissions() {
        return this.permissions;
    }

    public String getSyntaxText() {
        return this.syntax;
    }

    public String getHelpText() {
        return this.description == null ? "" : this.replacements.replace(this.description);
    }

    boolean isPermitted(CommandCause cause) {
        for (String permission : this.permissions) {
            if (!cause.hasPermission(permission)) {
                return false;
            }
        }
        return true;
    }

    // Whether this many words after the matched path can be bound to the parameters.
    boolean accepts(int wordCount) {
        return wordCount >= this.requiredCount && (wordCount == 0 || this.stringCount > 0 || this.restArray);
    }

    // Checks permissions and the issuer, binds the words and calls the handler; true when it ran.
    boolean run(CommandCause cause, String usage, String line, List<RootCommand.Word> words) {
        if (!this.isPermitted(cause)) {
            SpongeCommandManager.reply(cause, SpongeCommandManager.NO_PERMISSION);
            return false;
        }
        final Object issuer;
        if (this.playerOnly) {
            if (cause.subject() instanceof ServerPlayer) {
                issuer = cause.subject();
            } else if (cause.root() instanceof ServerPlayer) {
                issuer = cause.root();
            } else {
                SpongeCommandManager.reply(cause, SpongeCommandManager.PLAYER_ONLY);
                return false;
            }
        } else {
            issuer = cause;
        }
        if (!this.accepts(words.size())) {
            SpongeCommandManager.reply(cause, "Usage: " + usage);
            return false;
        }

        final Object[] values = new Object[1 + this.stringCount + (this.restArray ? 1 : 0)];
        values[0] = issuer;
        int next = 0;
        for (int i = 0; i < this.stringCount; i++) {
            if (next >= words.size()) {
                continue;
            }
            if (i == this.stringCount - 1 && !this.restArray) {
                // The last String takes the rest of the line as typed.
                values[1 + i] = line.substring(words.get(next).start()).trim();
                next = words.size();
            } else {
                values[1 + i] = words.get(next++).text();
            }
        }
        if (this.restArray) {
            values[values.length - 1] = words.subList(next, words.size()).stream().map(RootCommand.Word::text).toArray(String[]::new);
        }

        try {
            this.method.invoke(this.scope, values);
            return true;
        } catch (InvocationTargetException e) {
            final Throwable thrown = e.getCause();
            Component message = null;
            if (thrown instanceof ComponentMessageThrowable) {
                message = ((ComponentMessageThrowable) thrown).componentMessage();
            }
            if (message == null && thrown.getMessage() != null) {
                message = Component.text(thrown.getMessage());
            }
            if (thrown instanceof RuntimeException || thrown instanceof Error) {
                this.scope.manager.logError("Error while running " + this.name(), thrown);
            }
            cause.audience().sendMessage(message != null ? message : Component.text("An error occurred while running this command."));
            return false;
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(this.name() + " cannot be called", e);
        }
    }

    private String name() {
        return this.method.getDeclaringClass().getName() + "." + this.method.getName();
    }
}
