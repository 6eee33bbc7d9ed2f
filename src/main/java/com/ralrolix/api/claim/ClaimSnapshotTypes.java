/*
 * The four places a snapshot can be filed: with its claim, with its user, in the public list, or
 * in the admin list.
 */
package com.ralrolix.api.claim;

public final class ClaimSnapshotTypes {

    public static final ClaimSnapshotType CLAIM = new ClaimSnapshotType("claim");
    public static final ClaimSnapshotType USER = new ClaimSnapshotType("user");
    public static final ClaimSnapshotType PUBLIC = new ClaimSnapshotType("public");
    public static final ClaimSnapshotType ADMIN = new ClaimSnapshotType("admin");

    private ClaimSnapshotTypes() {
    }
}
