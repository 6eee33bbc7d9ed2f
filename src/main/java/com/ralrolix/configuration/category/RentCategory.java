/*
 * Rent settings, nested in the economy settings; rent is off by default.
 */
package com.ralrolix.configuration.category;

public class RentCategory {

    public boolean rentSystem = false;
}
