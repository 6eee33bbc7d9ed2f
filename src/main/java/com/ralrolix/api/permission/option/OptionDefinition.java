package com.ralrolix.api.permission.option;

import com.ralrolix.api.Subject;
import com.ralrolix.api.gui.Icon;
import com.ralrolix.api.permission.Context;
import com.ralrolix.lib.kyori.adventure.text.Component;

import java.util.Set;

/**
 * An option as the option menu shows it: named, grouped, with a default value and an icon.
 */
public interface OptionDefinition {

    /**
     * "ralrolix:" followed by the definition's name.
     */
    String getId();

    OptionData getOptionData();

    String getDefaultValue();

    boolean hasOwnerMode();

    interface Builder {

        Builder enabled(boolean enabled);

        Builder admin(boolean value);

        Builder group(String group);

        Builder preset(String preset);

        Builder optionData(OptionData data);

        Builder defaultValue(String value);

        Builder context(Context context);

        Builder contexts(Set<Context> contexts);

        Builder name(String name);

        Builder description(Component description);

        Builder groupDescription(Component description);

        Builder subject(Subject subject);

        Builder icon(Icon icon);

        Builder ownerMode(boolean value);

        Builder reset();

        OptionDefinition build();
    }
}
