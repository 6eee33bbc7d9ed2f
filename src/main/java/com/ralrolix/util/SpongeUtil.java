package com.ralrolix.util;

import org.spongepowered.api.SystemSubject;
import org.spongepowered.api.command.CommandCause;
import org.spongepowered.api.entity.living.player.server.ServerPlayer;
import org.spongepowered.api.service.permission.Subject;

public class SpongeUtil {

    /**
     * The player behind a subject: the subject itself, a command cause's subject, or the game
     * object the subject stands for. Null when there is none.
     */
    public static ServerPlayer getPlayer(Subject subject) {
        if (subject instanceof ServerPlayer) {
            return (ServerPlayer) subject;
        }
        if (subject instanceof CommandCause) {
            return getPlayer(((CommandCause) subject).subject());
        }
        if (subject == null || subject instanceof SystemSubject) {
            return null;
        }
        final Object associated = subject.associatedObject().orElse(null);
        return associated instanceof ServerPlayer ? (ServerPlayer) associated : null;
    }
}
