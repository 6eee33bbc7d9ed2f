/*
 * Three-valued answer; fromBoolean only yields TRUE or FALSE, never UNDEFINED.
 */
package com.ralrolix.api;

public enum Tristate {
    TRUE,
    FALSE,
    UNDEFINED;

    public static Tristate fromBoolean(boolean value) {
        return value ? TRUE : FALSE;
    }
}
