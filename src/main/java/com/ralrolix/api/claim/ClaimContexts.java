package com.ralrolix.api.claim;

import com.ralrolix.api.permission.Context;

/**
 * Contexts of values that apply to every claim rather than one. Their keys start with
 * "gd_claim", like a claim's own context, so definitions drop them before adding a claim's.
 */
public final class ClaimContexts {

    public static final String CLAIM = "gd_claim";
    public static final String CLAIM_DEFAULT = "gd_claim_default";
    public static final String CLAIM_OVERRIDE = "gd_claim_override";
    public static final String CLAIM_GROUP = "gd_claim_group";

    public static final Context GLOBAL_DEFAULT_CONTEXT = new Context(CLAIM_DEFAULT, "global");
    public static final Context USER_DEFAULT_CONTEXT = new Context(CLAIM_DEFAULT, "user");
    public static final Context GLOBAL_OVERRIDE_CONTEXT = new Context(CLAIM_OVERRIDE, "global");
    public static final Context USER_OVERRIDE_CONTEXT = new Context(CLAIM_OVERRIDE, "user");

    private ClaimContexts() {
    }
}
