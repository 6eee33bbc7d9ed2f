/*
 * Resolves a fixed set of message texts into Components once, so callers read a field instead of
 * looking up a key on each use. The single instance is built when the class initializes, and each
 * field initializer calls get(), which asks MessageConfig.MESSAGE_DATA for its key. The fields are
 * final, so their values stay fixed for as long as the class is loaded. Messages that need
 * placeholders come from elsewhere: GDClaim.allowEdit, for example, fetches
 * "permission-claim-trust" with a trust and owner map on every call.
 */
package com.ralrolix.cache;

import com.ralrolix.configuration.MessageConfig;
import com.ralrolix.lib.kyori.adventure.text.Component;

/**
 * The messages without placeholders, read once from MessageConfig.MESSAGE_DATA. Each field holds
 * the message whose key is the field name in lower case with '-' for '_'.
 */
public class MessageCache {

    /**
     * Created during class initialization, which reads every message at that moment.
     * MessageConfig.MESSAGE_DATA must therefore be set before anything first touches MessageCache,
     * or the initializers fail on a null.
     */
    private static final MessageCache instance = new MessageCache();

    /**
     * Each initializer runs one lookup as the instance is constructed, in declaration order. The
     * key string is passed as written, and nothing here checks that it matches the field name. For
     * example, CALLBACK_EXPIRED reads "callback-expired".
     */
    public final Component CALLBACK_EXPIRED = get("callback-expired");
    public final Component CLAIM_GREETING_CLEAR = get("claim-greeting-clear");
    public final Component CLAIM_GROUP_NOT_JOINED = get("claim-group-not-joined");
    /**
     * The naming rule holds for long names too: each underscore becomes a hyphen, giving
     * "claim-group-wilderness-not-supported".
     */
    public final Component CLAIM_GROUP_WILDERNESS_NOT_SUPPORTED = get("claim-group-wilderness-not-supported");
    public final Component CLAIM_IDENTIFIER_REQUIRED_CONSOLE = get("claim-identifier-required-console");
    public final Component CLAIM_NOT_FOUND = get("claim-not-found");
    public final Component COLOR_COMMAND_HELP_DESCRIPTION = get("color-command-help-description");
    public final Component COLOR_COMMAND_HELP_LABEL = get("color-command-help-label");
    public final Component CONFIRM_NONE = get("confirm-none");
    public final Component FLAG_RESET_SUCCESS = get("flag-reset-success");
    public final Component FLAG_RESET_WARNING = get("flag-reset-warning");
    public final Component FLAG_UI_CLICK_ALLOW = get("flag-ui-click-allow");
    public final Component FLAG_UI_CLICK_DENY = get("flag-ui-click-deny");
    public final Component FLAG_UI_HOVER_PARTIAL = get("flag-ui-hover-partial");
    public final Component FLAG_UI_PLUGIN_CANCEL = get("flag-ui-plugin-cancel");
    public final Component INPUT_ENTER_VALUE = get("input-enter-value");
    public final Component INVENTORY_CONFIRM_TITLE = get("inventory-confirm-title");
    public final Component INVENTORY_UI_OPTION_LEFT_CLICK_DECREASE = get("inventory-ui-option-left-click-decrease");
    public final Component INVENTORY_UI_OPTION_RIGHT_CLICK_INCREASE = get("inventory-ui-option-right-click-increase");
    public final Component INVENTORY_UI_OPTION_SHIFT_LEFT_CLICK_SET = get("inventory-ui-option-shift-left-click-set");
    public final Component INVENTORY_UI_OPTION_SHIFT_RIGHT_CLICK_RESET = get("inventory-ui-option-shift-right-click-reset");
    public final Component INVENTORY_UI_SELECT_FLAG_GROUP = get("inventory-ui-select-flag-group");
    public final Component INVENTORY_UI_SELECT_FLAG_PRESET = get("inventory-ui-select-flag-preset");
    public final Component INVENTORY_UI_SELECT_OPTION_GROUP = get("inventory-ui-select-option-group");
    public final Component INVENTORY_UI_SELECT_OPTION_PRESET = get("inventory-ui-select-option-preset");
    public final Component INVENTORY_UI_SHIFT_RIGHT_REMOVE = get("inventory-ui-shift-right-remove");
    /**
     * To add a message, add a field here with its key; it is read along with the others when the
     * class initializes.
     */
    public final Component LABEL_ARGUMENTS = get("label-arguments");
    public final Component LABEL_BLOCKS = get("label-blocks");
    public final Component LABEL_CANCEL = get("label-cancel");
    public final Component LABEL_CLAIM = get("label-claim");
    public final Component LABEL_COMMAND = get("label-command");
    public final Component LABEL_CONFIRM = get("label-confirm");
    public final Component LABEL_DESCRIPTION = get("label-description");
    public final Component LABEL_NONE = get("label-none");
    public final Component LABEL_PERMISSION = get("label-permission");
    public final Component LABEL_PLAYER = get("label-player");
    public final Component LABEL_RETURN = get("label-return");
    public final Component LABEL_SNAPSHOT = get("label-snapshot");
    public final Component LABEL_STATUS = get("label-status");
    public final Component OPTION_UI_NOT_DEFINED = get("option-ui-not-defined");
    public final Component PERMISSION_CLAIM_RESET_FLAGS_SELF = get("permission-claim-reset-flags-self");
    /**
     * PERMISSION_FALSE, PERMISSION_TRUE and PERMISSION_UNDEFINED are three separate keys, so each
     * is looked up on its own.
     */
    public final Component PERMISSION_FALSE = get("permission-false");
    public final Component PERMISSION_FLAG_USE = get("permission-flag-use");
    public final Component PERMISSION_TRUE = get("permission-true");
    public final Component PERMISSION_UNDEFINED = get("permission-undefined");
    /**
     * A word with no underscore stays as one word in the key: PLAYERINFO maps to "playerinfo", not
     * "player-info".
     */
    public final Component PLAYERINFO_UI_RENTAL_LIMIT = get("playerinfo-ui-rental-limit");
    public final Component SNAPSHOT_CREATE = get("snapshot-create");
    public final Component SNAPSHOT_CREATE_COMPLETE = get("snapshot-create-complete");
    public final Component SNAPSHOT_CREATE_FAIL = get("snapshot-create-fail");
    public final Component SNAPSHOT_HOVER_LIST = get("snapshot-hover-list");
    public final Component SNAPSHOT_INVALID_SETTING = get("snapshot-invalid-setting");
    /**
     * The TITLE_ fields are loaded the same way, one lookup each; they are not built from claim
     * type names the way GDClaim.getFriendlyNameType builds its text.
     */
    public final Component TITLE_ADMIN = get("title-admin");
    public final Component TITLE_BASIC = get("title-basic");
    public final Component TITLE_CLAIM = get("title-claim");
    public final Component TITLE_MAIN_MENU = get("title-main-menu");
    public final Component TITLE_PUBLIC = get("title-public");
    public final Component TITLE_SUBDIVISION = get("title-subdivision");
    public final Component TITLE_TOWN = get("title-town");
    public final Component TITLE_USER = get("title-user");
    public final Component UI_CLICK_CONFIRM = get("ui-click-confirm");
    public final Component UI_CLICK_NEXT_PAGE = get("ui-click-next-page");
    public final Component UI_CLICK_PREVIOUS_PAGE = get("ui-click-previous-page");
    public final Component UI_CLICK_REMOVE = get("ui-click-remove");
    public final Component UI_CLICK_RETURN = get("ui-click-return");
    public final Component UI_CONFLICT_DATA = get("ui-conflict-data");

    /**
     * Always returns the same eagerly built instance. The JVM runs class initialization once and
     * under its own lock, so no extra synchronization is needed.
     */
    public static MessageCache getInstance() {
        return instance;
    }

    /**
     * Static, so field initializers can call it without relying on any instance state. It is the
     * only place this class reads the configuration.
     */
    private static Component get(String key) {
        return MessageConfig.MESSAGE_DATA.getMessage(key);
    }
}
