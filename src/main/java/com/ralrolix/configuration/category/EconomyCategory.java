/*
 * Economy settings: currency symbol, economy and tax switches (both off by default), and nested
 * rent settings.
 */
package com.ralrolix.configuration.category;

public class EconomyCategory {

    public String currencySymbol = "$";
    public boolean economyMode = false;
    public boolean taxSystem = false;
    public RentCategory rent = new RentCategory();

    public RentCategory getRentCategory() {
        return this.rent;
    }
}
