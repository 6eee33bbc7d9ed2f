package com.ralrolix.api.permission.option;

/**
 * A value a holder can set per claim, such as a limit or a player setting. Values are stored as
 * text and read as the allowed type. Options are the constants of Options, compared by
 * reference.
 */
public final class Option<T> {

    private final String name;
    private final Class<T> allowedType;
    private final String defaultValue;

    Option(String name, Class<T> allowedType, String defaultValue) {
        this.name = name;
        this.allowedType = allowedType;
        this.defaultValue = defaultValue;
    }

    /**
     * "ralrolix:" followed by the name, the key values are stored under.
     */
    public String getId() {
        return "ralrolix:" + this.name;
    }

    public Class<T> getAllowedType() {
        return this.allowedType;
    }

    /**
     * The value in effect when no holder sets one.
     */
    public String getDefaultValue() {
        return this.defaultValue;
    }

    @Override
    public String toString() {
        return this.getId();
    }
}
