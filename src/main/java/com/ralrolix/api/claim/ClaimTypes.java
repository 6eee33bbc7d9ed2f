/*
 * The five claim kinds. BASIC is the kind whose create limit GDPlayerData checks before a player
 * claims a chunk.
 */
package com.ralrolix.api.claim;

public final class ClaimTypes {

    public static final ClaimType ADMIN = new ClaimType("admin");
    public static final ClaimType BASIC = new ClaimType("basic");
    public static final ClaimType SUBDIVISION = new ClaimType("subdivision");
    public static final ClaimType TOWN = new ClaimType("town");
    public static final ClaimType WILDERNESS = new ClaimType("wilderness");

    private ClaimTypes() {
    }
}
