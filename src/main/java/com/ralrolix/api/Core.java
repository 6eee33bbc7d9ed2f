package com.ralrolix.api;

import com.ralrolix.api.claim.Claim;

import java.util.List;

public interface Core {

    /**
     * Every top-level claim of every world, wilderness claims included.
     */
    List<Claim> getAllClaims();

    void deleteAdminClaimGroup(String name);

    /**
     * A null group means the ungrouped snapshots.
     */
    void deleteAdminClaimSnapshot(String group, String name);

    void deletePublicClaimSnapshot(String group, String name);
}
