package com.ralrolix.api.permission.option;

import com.ralrolix.api.permission.Context;

import java.util.Set;

/**
 * An option together with the contexts its values are stored under.
 */
public interface OptionData {

    Option<?> getOption();

    Set<Context> getContexts();

    boolean matches(Option<?> option, Set<Context> contexts);

    interface Builder {

        Builder option(Option<?> option);

        Builder context(Context context);

        Builder contexts(Set<Context> contexts);

        Builder reset();

        OptionData build();
    }
}
