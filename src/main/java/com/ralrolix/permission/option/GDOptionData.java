/*
 * Describes an option together with the set of contexts it applies to, and provides a builder that
 * produces it. The builder collects an option and contexts, then in build() drops wildcard-valued
 * contexts except for a fixed list of keys. The resulting object keeps both the unfiltered set and
 * the filtered set. matches() compares only the filtered set's keys against a candidate set.
 */
package com.ralrolix.permission.option;

import com.google.common.base.Preconditions;
import com.ralrolix.api.permission.Context;
import com.ralrolix.api.permission.option.Option;
import com.ralrolix.api.permission.option.OptionData;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class GDOptionData implements OptionData {

    private Option<?> option;
    private Set<Context> contexts;
    private Set<Context> originalContexts;

    /**
     * The builder passes its unfiltered set as originalContexts and the filtered set as contexts,
     * in that parameter order.
     */
    public GDOptionData(Option<?> option, Set<Context> originalContexts, Set<Context> contexts) {
        this.option = option;
        this.originalContexts = originalContexts;
        this.contexts = contexts;
    }

    /**
     * Returns the stored set itself, unwrapped, unlike getContexts().
     */
    public Set<Context> getOriginalContexts() {
        return this.originalContexts;
    }

    @Override
    public Set<Context> getContexts() {
        return Collections.unmodifiableSet(this.contexts);
    }

    @Override
    public Option<?> getOption() {
        return this.option;
    }

    /**
     * Only context keys are compared, and otherOption is never read. The result is true when each
     * key in the filtered set appears among otherContexts. For example, {world=*} matches
     * {world=nether, gamemode=creative}, and an empty filtered set matches anything.
     */
    @Override
    public boolean matches(Option<?> otherOption, Set<Context> otherContexts) {
        for (Context context : this.contexts) {
            boolean found = false;
            for (Context other : otherContexts) {
                if (other.getKey().equals(context.getKey())) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                return false;
            }
        }

        return true;
    }

    static public class OptionDataBuilder implements Builder {

        private Option<?> option;
        private Set<Context> contexts = new HashSet<>();

        @Override
        public Builder option(Option<?> option) {
            this.option = option;
            return this;
        }

        @Override
        public Builder context(Context context) {
            this.contexts.add(context);
            return this;
        }

        @Override
        public Builder contexts(Set<Context> contexts) {
            // The given set is used as is, so later context() calls add to the caller's set.
            this.contexts = contexts;
            return this;
        }

        @Override
        public Builder reset() {
            this.option = null;
            this.contexts = new HashSet<>();
            return this;
        }

        @Override
        public OptionData build() {
            Preconditions.checkNotNull(this.option);
            final Set<Context> finalContexts = new HashSet<>();
            // Filter out only certain context data for matching
            for (Context context : this.contexts) {
                // A context whose value holds ? or * is kept only for the listed keys. For
                // example, world=* is kept but block=* is dropped; any non-wildcard value is
                // always kept.
                if (context.getValue().contains("?") || context.getValue().contains("*")) {
                    if (!context.getKey().equalsIgnoreCase("world") && !context.getKey().equalsIgnoreCase("state") && !context.getKey().equalsIgnoreCase("server") && !context.getKey().equalsIgnoreCase("potion_effect") && !context.getKey().contains("enchant_data") && !context.getKey().equalsIgnoreCase("enchant") && !context.getKey().equalsIgnoreCase("run_for") && !context.getKey().equalsIgnoreCase("run_as")) {
                        continue;
                    }
                    finalContexts.add(context);
                } else {
                    finalContexts.add(context);
                }
            }
            // The builder's own set is handed over without a copy; reset() replaces it with a new
            // set rather than clearing it.
            return new GDOptionData(this.option, this.contexts, finalContexts);
        }
    }

}
