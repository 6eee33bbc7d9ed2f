package com.ralrolix.api.gui;

/**
 * A part of an item's tooltip a menu icon hides.
 */
public interface IconFlag {

    String getId();
}
