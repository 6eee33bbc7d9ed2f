package com.ralrolix.configuration;

/**
 * Holds one configuration object. The configs have their defaults in code and are not read from
 * or written to a file.
 */
public class ConfigHolder<T> {

    private final T data;

    public ConfigHolder(T data) {
        this.data = data;
    }

    public T getData() {
        return this.data;
    }
}
