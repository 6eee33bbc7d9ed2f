/*
 * The three ways a snapshot part can be written back: skipped, merged into the claim's data, or
 * replacing it.
 */
package com.ralrolix.api.claim;

public final class ApplyTypes {

    public static final ApplyType IGNORE = new ApplyType("ignore");
    public static final ApplyType MERGE = new ApplyType("merge");
    public static final ApplyType REPLACE = new ApplyType("replace");

    private ApplyTypes() {
    }
}
