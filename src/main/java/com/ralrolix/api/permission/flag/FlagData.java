package com.ralrolix.api.permission.flag;

import com.ralrolix.api.permission.Context;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * One flag of a definition, with the contexts its value is stored under besides the claim's.
 */
public final class FlagData {

    private final Flag flag;
    private final Set<Context> contexts;

    public FlagData(Flag flag, Set<Context> contexts) {
        this.flag = flag;
        this.contexts = Collections.unmodifiableSet(new HashSet<>(contexts));
    }

    public Flag getFlag() {
        return this.flag;
    }

    public Set<Context> getContexts() {
        return this.contexts;
    }
}
