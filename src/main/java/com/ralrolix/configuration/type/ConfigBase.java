package com.ralrolix.configuration.type;

import com.ralrolix.configuration.category.EconomyCategory;

/**
 * Settings that a world config could also hold; GlobalConfig adds the server-wide ones.
 */
public class ConfigBase {

    public EconomyCategory economy = new EconomyCategory();
}
