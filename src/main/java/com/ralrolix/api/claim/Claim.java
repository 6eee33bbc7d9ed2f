package com.ralrolix.api.claim;

import java.util.List;
import java.util.UUID;

public interface Claim {

    UUID getUniqueId();

    UUID getWorldUniqueId();

    ClaimType getType();

    boolean isAdminClaim();

    boolean isWilderness();

    /**
     * The claim group this claim has joined, or null.
     */
    ClaimGroup getClaimGroup();

    /**
     * The child claims; with recursive, their children too.
     */
    List<Claim> getChildren(boolean recursive);
}
