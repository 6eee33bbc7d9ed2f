/*
 * The one instance of each trust level; TrustType's constructor is package-private, so no other
 * package can add levels.
 */
package com.ralrolix.api.claim;

public final class TrustTypes {

    public static final TrustType NONE = new TrustType("none");
    public static final TrustType ACCESSOR = new TrustType("accessor");
    public static final TrustType CONTAINER = new TrustType("container");
    public static final TrustType BUILDER = new TrustType("builder");
    public static final TrustType MANAGER = new TrustType("manager");

    private TrustTypes() {
    }
}
