/*
 * Holds the outcome of one claim check made by CommandHelper, with every field set once in the
 * constructor. The message is exposed as an Optional because a successful check carries none.
 */
package com.ralrolix.command;

import com.ralrolix.claim.GDClaim;
import com.ralrolix.lib.kyori.adventure.text.Component;
import com.ralrolix.permission.GDPermissionUser;

import java.util.Optional;

import org.spongepowered.api.entity.living.player.server.ServerPlayer;

/**
 * Outcome of CommandHelper's claim checks: the claim, who asked, whether they may act on it (and
 * with admin rights), and why not when they may not.
 */
public class GDCommandResult {

    private final GDClaim claim;
    private final GDPermissionUser user;
    /**
     * Null for console senders and for failures where no player was resolved.
     */
    private final ServerPlayer playerSource;
    private final boolean successful;
    /**
     * True for console results and for players who can ignore the claim or manage it as admin;
     * every failed result has it false.
     */
    private final boolean admin;
    private final Component message;

    public GDCommandResult(GDClaim claim, GDPermissionUser user, ServerPlayer playerSource, boolean successful, boolean admin, Component message) {
        this.claim = claim;
        this.user = user;
        this.playerSource = playerSource;
        this.successful = successful;
        this.admin = admin;
        this.message = message;
    }

    public boolean successful() {
        return this.successful;
    }

    public boolean isAdmin() {
        return this.admin;
    }

    public GDClaim getClaim() {
        return this.claim;
    }

    public GDPermissionUser getUser() {
        return this.user;
    }

    public ServerPlayer getPlayerSource() {
        return this.playerSource;
    }

    /**
     * Empty on success; on failure it holds the reason, whether or not that reason was already
     * sent.
     */
    public Optional<Component> getMessage() {
        return Optional.ofNullable(this.message);
    }
}
