/*
 * The only claim group type: admin groups, which GDCore deletes by name.
 */
package com.ralrolix.api.claim;

public final class ClaimGroupTypes {

    public static final ClaimGroupType ADMIN = new ClaimGroupType("admin");

    private ClaimGroupTypes() {
    }
}
