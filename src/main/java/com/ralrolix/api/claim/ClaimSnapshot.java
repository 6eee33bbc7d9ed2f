package com.ralrolix.api.claim;

import com.ralrolix.api.Subject;
import com.ralrolix.api.permission.Context;

import java.time.Instant;
import java.util.Map;
import java.util.Set;

/**
 * A copy of a claim's settings, options, flag values and trust, taken at one moment.
 */
public interface ClaimSnapshot {

    String getName();

    Instant getDateCreated();

    /**
     * Flag values by holder, then by contexts (without the claim's own), then by node.
     */
    Map<Subject, Map<Set<Context>, Map<String, String>>> getPermissions();

    /**
     * Option values, laid out like getPermissions.
     */
    Map<Subject, Map<Set<Context>, Map<String, String>>> getOptions();

    /**
     * Writes back everything the snapshot holds, replacing the claim's data.
     */
    boolean apply(Claim claim);

    boolean apply(Claim claim, SnapshotApplySettings settings);

    /**
     * Applies the snapshot to the claim it was taken from; false when that claim is gone.
     */
    boolean applyToCreator();
}
