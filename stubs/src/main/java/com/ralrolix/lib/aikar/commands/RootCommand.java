// Replacement, written for this plug-in, of the command framework its commands are written for.
package com.ralrolix.lib.aikar.commands;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.spongepowered.api.command.CommandCause;

// One root alias: the command objects registered under it and the paths that lead to their handlers.
public class RootCommand {

    record Word(String text, int start) {
    }

    // A handler reached from this root by these words (none for the handler a bare line runs).
    private record Entry(List<String> path, RegisteredCommand command) {
    }

    private final String name;
    private final List<BaseCommand> children = new ArrayList<>();
    private final List<Entry> entries = new ArrayList<>();

    RootCommand(String name) {
        this.name = name;
    }

    public List<BaseCommand> getChildren() {
        return Collections.unmodifiableList(this.children);
    }

    void add(List<String> path, RegisteredCommand command) {
        if (!this.children.contains(command.scope)) {
            this.children.add(command.scope);
        }
        this.entries.add(new Entry(path, command));
    }

    // Runs the handler the line leads to; true when one ran.
    boolean process(CommandCause cause, String line) {
        final List<Word> words = split(line);
        // The longest matching path wins; among equal ones the first registered.
        Entry match = null;
        for (Entry entry : this.entries) {
            if (!entry.path().isEmpty() && entry.path().size() <= words.size()
                    && (match == null || entry.path().size() > match.path().size()) && startsWith(words, entry.path())) {
                match = entry;
            }
        }
        if (match == null) {
            final Entry fallback = this.defaultEntry();
            // Words a default without parameters cannot take make the line unknown; too few words
            // for the default's parameters get its usage.
            if (fallback == null || (words.size() > 0 && !fallback.command().accepts(words.size()) && fallback.command().accepts(0))) {
                this.sendUnknown(cause);
                return false;
            }
            match = fallback;
        }
        return match.command().run(cause, this.usage(match), line, words.subList(match.path().size(), words.size()));
    }

    String shortDescription() {
        final Entry fallback = this.defaultEntry();
        return fallback == null ? "" : fallback.command().getHelpText();
    }

    // "/<root> <path> <syntax>" of every handler the cause may run.
    List<String> usages(CommandCause cause) {
        final Set<String> usages = new LinkedHashSet<>();
        for (Entry entry : this.entries) {
            if (entry.command().isPermitted(cause)) {
                usages.add(this.usage(entry));
            }
        }
        return new ArrayList<>(usages);
    }

    // Usage line and help text of every handler the cause may run.
    List<String> help(CommandCause cause) {
        final Set<String> lines = new LinkedHashSet<>();
        for (Entry entry : this.entries) {
            if (entry.command().isPermitted(cause)) {
                final String help = entry.command().getHelpText();
                lines.add(help.isEmpty() ? this.usage(entry) : this.usage(entry) + " - " + help);
            }
        }
        return new ArrayList<>(lines);
    }

    private Entry defaultEntry() {
        for (Entry entry : this.entries) {
            if (entry.path().isEmpty()) {
                return entry;
            }
        }
        return null;
    }

    private void sendUnknown(CommandCause cause) {
        final List<String> usages = this.usages(cause);
        if (usages.isEmpty()) {
            SpongeCommandManager.reply(cause, SpongeCommandManager.NO_PERMISSION);
            return;
        }
        SpongeCommandManager.reply(cause, "Unknown command. Usage:");
        for (String usage : usages) {
            SpongeCommandManager.reply(cause, usage);
        }
    }

    private String usage(Entry entry) {
        final StringBuilder usage = new StringBuilder("/").append(this.name);
        if (!entry.path().isEmpty()) {
            usage.append(' ').append(String.join(" ", entry.path()));
        }
        final String syntax = entry.command().getSyntaxText();
        if (syntax != null && !syntax.isBlank()) {
            String shown = syntax.trim();
            // A syntax that starts with the path's last word ("create <name>" under "snapshot
            // create") shows that word once.
            if (!entry.path().isEmpty()) {
                final String last = entry.path().get(entry.path().size() - 1).toLowerCase(Locale.ROOT);
                final String lower = shown.toLowerCase(Locale.ROOT);
                if (lower.equals(last) || lower.startsWith(last + " ")) {
                    shown = shown.substring(last.length()).trim();
                }
            }
            if (!shown.isEmpty()) {
                usage.append(' ').append(shown);
            }
        }
        return usage.toString();
    }

    private static boolean startsWith(List<Word> words, List<String> path) {
        for (int i = 0; i < path.size(); i++) {
            if (!words.get(i).text().equalsIgnoreCase(path.get(i))) {
                return false;
            }
        }
        return true;
    }

    private static List<Word> split(String line) {
        final List<Word> words = new ArrayList<>();
        int start = -1;
        for (int i = 0; i <= line.length(); i++) {
            final boolean space = i == line.length() || Character.isWhitespace(line.charAt(i));
            if (space && start >= 0) {
                words.add(new Word(line.substring(start, i), start));
                start = -1;
            } else if (!space && start < 0) {
                start = i;
            }
        }
        return words;
    }
}
