package com.ralrolix.permission.option;

import com.ralrolix.RalroLixPlugin;
import com.ralrolix.api.permission.option.Option;
import com.ralrolix.configuration.type.GlobalConfig;

public final class GDOptions {

    private GDOptions() {
    }

    /**
     * Every option is enabled unless the global config lists its id as disabled.
     */
    public static boolean isOptionEnabled(Option<?> option) {
        return !((GlobalConfig) RalroLixPlugin.getGlobalConfig().getData()).option.disabledOptions.contains(option.getId());
    }
}
