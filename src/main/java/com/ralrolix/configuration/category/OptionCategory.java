package com.ralrolix.configuration.category;

import java.util.ArrayList;
import java.util.List;

public class OptionCategory {

    // Option ids such as "ralrolix:player-walk-speed"; every option not listed is enabled.
    public List<String> disabledOptions = new ArrayList<>();
}
