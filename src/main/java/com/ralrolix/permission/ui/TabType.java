package com.ralrolix.permission.ui;

/**
 * The tabs of the flag menu: whose values a click edits.
 */
public enum TabType {
    PUBLIC,
    OWNER,
    ACCESSOR,
    CONTAINER,
    BUILDER,
    MANAGER,
    RESIDENT,
    ADVANCED
}
