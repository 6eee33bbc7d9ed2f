package com.ralrolix.util;

import com.ralrolix.RalroLixPlugin;
import com.ralrolix.api.Tristate;
import com.ralrolix.api.permission.Context;
import com.ralrolix.api.permission.PermissionResult;
import com.ralrolix.api.permission.ResultTypes;
import com.ralrolix.api.permission.flag.FlagData;
import com.ralrolix.api.permission.option.Option;
import com.ralrolix.claim.GDClaim;
import com.ralrolix.permission.GDPermissionHolder;
import com.ralrolix.permission.flag.GDFlagDefinition;
import com.ralrolix.permission.option.GDOptionDefinition;
import com.ralrolix.provider.MemoryPermissionProvider;
import com.ralrolix.provider.PermissionProvider;
import com.ralrolix.provider.PermissionProvider.PermissionDataType;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

/**
 * Reads and writes flag and option values through the plug-in's permission provider.
 */
public class PermissionUtil {

    private static PermissionUtil instance = new PermissionUtil();

    private final PermissionProvider provider = new MemoryPermissionProvider();

    public static PermissionUtil getInstance() {
        return instance;
    }

    public Tristate getPermissionValue(GDClaim claim, GDPermissionHolder holder, String permission, Set<Context> contexts, PermissionDataType type) {
        return this.provider.getPermissionValue(holder, permission, contexts, type);
    }

    public String getOptionValue(GDPermissionHolder holder, Option<?> option, Set<Context> contexts, PermissionDataType type) {
        return this.provider.getOptionValue(holder, option.getId(), contexts, type);
    }

    public PermissionResult setPermissionValue(GDPermissionHolder holder, String permission, Tristate value, Set<Context> contexts) {
        return this.provider.setPermissionValue(holder, permission, value, contexts, false);
    }

    public PermissionResult setOptionValue(GDPermissionHolder holder, String option, String value, Set<Context> contexts) {
        return this.provider.setOptionValue(holder, option, value, contexts, false);
    }

    /**
     * Stores the value of every flag of the definition on the holder, under the given contexts
     * plus each flag's own. The result is ALREADY_EXISTS when every flag had that value already.
     */
    public CompletableFuture<PermissionResult> setFlagDefinition(GDPermissionHolder holder, GDFlagDefinition definition, Tristate value,
            Set<Context> contexts, boolean isTransient) {
        boolean changed = false;
        for (FlagData flagData : definition.getFlagData()) {
            final Set<Context> flagContexts = new HashSet<>(contexts);
            flagContexts.addAll(flagData.getContexts());
            final PermissionResult result = this.provider.setPermissionValue(holder, flagData.getFlag().getPermission(), value, flagContexts, isTransient);
            changed |= result.successful();
        }
        return completed(new PermissionResult(changed ? ResultTypes.SUCCESS : ResultTypes.ALREADY_EXISTS, null));
    }

    /**
     * Stores the option value of the definition on the holder under exactly the given contexts.
     * "undefined" removes the value.
     */
    public CompletableFuture<PermissionResult> setOptionDefinition(GDPermissionHolder holder, GDOptionDefinition definition, String value,
            Set<Context> contexts, boolean isTransient) {
        final Option<?> option = definition.getOptionData().getOption();
        return completed(this.provider.setOptionValue(holder, option.getId(), value, contexts, isTransient));
    }

    /**
     * Removes every flag value stored for the claim, on every holder: under its group's context
     * while it is in a group, as the menus store them there.
     */
    public void clearPermissions(GDClaim claim) {
        this.provider.clearPermissions(claim.getPermissionContext());
    }

    public Map<GDPermissionHolder, Map<Set<Context>, Map<String, String>>> getPermissions(Context context) {
        return this.provider.getPermissions(context);
    }

    public Map<GDPermissionHolder, Map<Set<Context>, Map<String, String>>> getOptions(Context context) {
        return this.provider.getOptions(context);
    }

    public void clearOptions(Context context) {
        this.provider.clearOptions(context);
    }

    public String getServerName() {
        return this.provider.getServerName();
    }

    /**
     * A finished future whose async stages run on the plug-in's executor rather than the common
     * pool, so the server knows about that work.
     */
    private static <T> CompletableFuture<T> completed(T value) {
        final CompletableFuture<T> future = new PluginFuture<>();
        future.complete(value);
        return future;
    }

    private static final class PluginFuture<T> extends CompletableFuture<T> {

        @Override
        public Executor defaultExecutor() {
            return RalroLixPlugin.getInstance().executor;
        }

        @Override
        public <U> CompletableFuture<U> newIncompleteFuture() {
            return new PluginFuture<>();
        }
    }
}
