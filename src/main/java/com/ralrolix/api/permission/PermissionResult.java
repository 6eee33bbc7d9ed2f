package com.ralrolix.api.permission;

import com.ralrolix.lib.kyori.adventure.text.Component;

import java.util.Optional;

/**
 * The outcome of a write, with a message for the player when it failed.
 */
public final class PermissionResult {

    private final ResultType resultType;
    private final Component message;

    public PermissionResult(ResultType resultType, Component message) {
        this.resultType = resultType;
        this.message = message;
    }

    public boolean successful() {
        return this.resultType == ResultTypes.SUCCESS;
    }

    public ResultType getResultType() {
        return this.resultType;
    }

    public Optional<Component> getMessage() {
        return Optional.ofNullable(this.message);
    }
}
