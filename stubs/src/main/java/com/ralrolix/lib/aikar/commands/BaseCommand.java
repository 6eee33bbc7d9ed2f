// Replacement, written for this plug-in, of the command framework its commands are written for.
package com.ralrolix.lib.aikar.commands;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

// Superclass of the command objects; the manager reads its annotated methods at registration.
public abstract class BaseCommand {

    final List<RegisteredCommand> registeredCommands = new ArrayList<>();
    SpongeCommandManager manager;

    public List<RegisteredCommand> getRegisteredCommands() {
        return Collections.unmodifiableList(this.registeredCommands);
    }
}
