package com.ralrolix.api;

public interface Registry {

    /**
     * Returns a new builder of the given builder type.
     */
    <T> T createBuilder(Class<T> builderClass);
}
