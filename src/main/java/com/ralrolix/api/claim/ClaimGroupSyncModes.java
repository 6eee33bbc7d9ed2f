/*
 * The only claim group sync mode: the claims of a group share everything.
 */
package com.ralrolix.api.claim;

public final class ClaimGroupSyncModes {

    public static final ClaimGroupSyncMode ALL = new ClaimGroupSyncMode("all");

    private ClaimGroupSyncModes() {
    }
}
