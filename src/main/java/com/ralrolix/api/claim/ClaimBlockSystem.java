package com.ralrolix.api.claim;

/**
 * How claim blocks are counted: by the claim's area, or by its volume.
 */
public enum ClaimBlockSystem {
    AREA,
    VOLUME
}
