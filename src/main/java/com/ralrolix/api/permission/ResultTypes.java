/*
 * The write outcomes; PermissionResult.successful() tests for SUCCESS by reference.
 */
package com.ralrolix.api.permission;

public final class ResultTypes {

    public static final ResultType SUCCESS = new ResultType("success");
    public static final ResultType ALREADY_EXISTS = new ResultType("already_exists");

    private ResultTypes() {
    }
}
