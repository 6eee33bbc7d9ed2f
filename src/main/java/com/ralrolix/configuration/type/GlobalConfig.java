/*
 * Server-wide settings: the economy settings inherited from ConfigBase, plus message and option
 * settings, each starting from its defaults.
 */
package com.ralrolix.configuration.type;

import com.ralrolix.configuration.category.MessageCategory;
import com.ralrolix.configuration.category.OptionCategory;

public class GlobalConfig extends ConfigBase {

    public MessageCategory message = new MessageCategory();
    public OptionCategory option = new OptionCategory();
}
