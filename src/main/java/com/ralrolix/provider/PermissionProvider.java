package com.ralrolix.provider;

import com.ralrolix.api.Tristate;
import com.ralrolix.api.permission.Context;
import com.ralrolix.api.permission.PermissionResult;
import com.ralrolix.permission.GDPermissionHolder;

import java.util.Map;
import java.util.Set;

/**
 * Keeps the flag and option values of holders under sets of contexts. A value applies to a
 * lookup when all of its contexts are among the lookup's; the entry with the most contexts wins.
 */
public interface PermissionProvider {

    enum PermissionDataType {
        /**
         * The holder's own persistent values only.
         */
        USER_PERSISTENT,
        /**
         * Persistent values; a user also gets the default holder's.
         */
        PERSISTENT,
        /**
         * Values kept until the server stops; a user also gets the default holder's.
         */
        TRANSIENT
    }

    Tristate getPermissionValue(GDPermissionHolder holder, String permission, Set<Context> contexts, PermissionDataType type);

    /**
     * The option's text value, or null when none applies.
     */
    String getOptionValue(GDPermissionHolder holder, String option, Set<Context> contexts, PermissionDataType type);

    /**
     * UNDEFINED removes the value.
     */
    PermissionResult setPermissionValue(GDPermissionHolder holder, String permission, Tristate value, Set<Context> contexts, boolean isTransient);

    /**
     * "undefined" removes the value.
     */
    PermissionResult setOptionValue(GDPermissionHolder holder, String option, String value, Set<Context> contexts, boolean isTransient);

    /**
     * The persistent flag values of every holder stored under the given context.
     */
    Map<GDPermissionHolder, Map<Set<Context>, Map<String, String>>> getPermissions(Context context);

    Map<GDPermissionHolder, Map<Set<Context>, Map<String, String>>> getOptions(Context context);

    /**
     * Removes every persistent flag value stored under the given context.
     */
    void clearPermissions(Context context);

    void clearOptions(Context context);

    /**
     * The name values of this server are stored under, or null when values are not kept per
     * server.
     */
    String getServerName();
}
