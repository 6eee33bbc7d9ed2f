package com.ralrolix.api.gui;

/**
 * The icon flags. Each field starts as a placeholder with its id and is replaced by the
 * registered flag when the icon flag registry starts, so the fields are not final.
 */
public final class IconFlags {

    public static IconFlag HIDE_ATTRIBUTES = placeholder("hide_attributes");
    public static IconFlag HIDE_CAN_DESTROY = placeholder("hide_can_destroy");
    public static IconFlag HIDE_CAN_PLACE = placeholder("hide_can_place");
    public static IconFlag HIDE_ENCHANTMENTS = placeholder("hide_enchantments");
    public static IconFlag HIDE_MISCELLANEOUS = placeholder("hide_miscellaneous");
    public static IconFlag HIDE_UNBREAKABLE = placeholder("hide_unbreakable");

    private IconFlags() {
    }

    private static IconFlag placeholder(String name) {
        return () -> "ralrolix:" + name;
    }
}
