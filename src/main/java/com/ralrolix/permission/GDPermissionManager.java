/*
 * Resolves option values by building a set of contexts from a claim or a claim type, adding the
 * server context, and asking PermissionUtil for the value on three holders in turn. Those holders
 * are the holder itself, the claim group holder when the claim belongs to a group, and the
 * definition holder. The first stored text found is parsed into the option's type. The option's
 * default is parsed instead when nothing is found or the text does not parse. Trust overrides for
 * a flag are read from the trust holder's persistent data, then from its transient data.
 */
package com.ralrolix.permission;

import com.ralrolix.GDPlayerData;
import com.ralrolix.RalroLixPlugin;
import com.ralrolix.api.Tristate;
import com.ralrolix.api.claim.ClaimContexts;
import com.ralrolix.api.claim.ClaimType;
import com.ralrolix.api.claim.TrustType;
import com.ralrolix.api.permission.Context;
import com.ralrolix.api.permission.option.Option;
import com.ralrolix.api.permission.option.type.CreateModeType;
import com.ralrolix.api.permission.option.type.CreateModeTypes;
import com.ralrolix.api.permission.option.type.GameModeType;
import com.ralrolix.api.permission.option.type.GameModeTypes;
import com.ralrolix.api.permission.option.type.WeatherType;
import com.ralrolix.api.permission.option.type.WeatherTypes;
import com.ralrolix.cache.PermissionHolderCache;
import com.ralrolix.claim.GDClaim;
import com.ralrolix.lib.geantyref.GenericTypeReflector;
import com.ralrolix.lib.geantyref.TypeToken;
import com.ralrolix.provider.PermissionProvider.PermissionDataType;
import com.ralrolix.util.PermissionUtil;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

import org.spongepowered.api.entity.living.player.server.ServerPlayer;

/**
 * Resolves option values for players and trust values for the flag menu's trust tabs.
 */
public class GDPermissionManager {

    /**
     * The single shared instance returned by getInstance.
     */
    private static GDPermissionManager instance = new GDPermissionManager();

    public static GDPermissionManager getInstance() {
        return instance;
    }

    public <T> T getInternalOptionValue(TypeToken<T> type, ServerPlayer player, Option<T> option, GDClaim claim) {
        // Looks the player up as a user through the holder cache and resolves the option for that
        // user.
        return this.getInternalOptionValue(type, PermissionHolderCache.getInstance().getOrCreateUser(player), option, claim);
    }

    /**
     * The option's value for the holder in the claim (any claim when null).
     */
    public <T> T getInternalOptionValue(TypeToken<T> type, GDPermissionHolder holder, Option<T> option, GDClaim claim) {
        final Set<Context> contexts = new HashSet<>();
        // The global default context is part of every lookup.
        contexts.add(ClaimContexts.GLOBAL_DEFAULT_CONTEXT);
        if (claim != null) {
            // With a claim, its own, permission, default-type and world contexts narrow the lookup
            // to that claim.
            contexts.add(claim.getContext());
            contexts.add(claim.getPermissionContext());
            contexts.add(claim.getDefaultTypeContext());
            contexts.add(claim.getWorldContext());
        }
        // User defaults apply everywhere except the wilderness: a null claim or a regular claim
        // gets this context, and a wilderness claim does not.
        if (claim == null || !claim.isWilderness()) {
            contexts.add(ClaimContexts.USER_DEFAULT_CONTEXT);
        }
        // The claim group holder is consulted only when a claim is given and it belongs to a
        // group.
        return this.getOptionValue(type, holder, option, contexts, claim != null && claim.getClaimGroup() != null);
    }

    /**
     * The option's value for the holder in claims of the given type.
     */
    public <T> T getInternalOptionValue(TypeToken<T> type, GDPermissionHolder holder, Option<T> option, ClaimType claimType) {
        final Set<Context> contexts = new HashSet<>();
        contexts.add(ClaimContexts.GLOBAL_DEFAULT_CONTEXT);
        contexts.add(ClaimContexts.USER_DEFAULT_CONTEXT);
        // The claim-default context carries the type's name, so values set as defaults for that
        // claim type apply.
        contexts.add(new Context(ClaimContexts.CLAIM_DEFAULT, claimType.getName()));
        return this.getOptionValue(type, holder, option, contexts, false);
    }

    /**
     * The holder's own value first, then the claim group's, then the default holder's; the
     * option's default when none is set or the set value cannot be read as the type.
     */
    @SuppressWarnings("unchecked")
    private <T> T getOptionValue(TypeToken<T> type, GDPermissionHolder holder, Option<T> option, Set<Context> contexts, boolean inClaimGroup) {
        // This adds to the caller's set; every caller here passes a set it has just built.
        final String serverName = PermissionUtil.getInstance().getServerName();
        if (serverName != null) {
            contexts.add(new Context("server", serverName));
        }
        // The lookup order is the holder's user data, then the claim group holder, then the
        // definition holder, the last two read from persistent data; each later step runs only
        // when the earlier ones found nothing.
        String value = PermissionUtil.getInstance().getOptionValue(holder, option, contexts, PermissionDataType.USER_PERSISTENT);
        if (value == null && inClaimGroup) {
            value = PermissionUtil.getInstance().getOptionValue(RalroLixPlugin.GD_CLAIM_GROUP_HOLDER, option, contexts, PermissionDataType.PERSISTENT);
        }
        if (value == null) {
            value = PermissionUtil.getInstance().getOptionValue(RalroLixPlugin.GD_DEFINITION_HOLDER, option, contexts, PermissionDataType.PERSISTENT);
        }
        // The type is erased to its raw class, so TypeToken<WeatherType> gives WeatherType.class,
        // which selects the parser.
        final Class<?> typeClass = GenericTypeReflector.erase(type.getType());
        final Object result = value != null ? parseValue(typeClass, value) : null;
        // For example, an Integer option stored as "abc" parses to null, so the default text is
        // parsed instead; when that also fails, null is returned.
        return (T) (result != null ? result : parseValue(typeClass, option.getDefaultValue()));
    }

    /**
     * A value set on the trust holder for the flag under the contexts, or UNDEFINED.
     */
    public Tristate getTrustOverride(GDClaim claim, GDPermissionHolder trustHolder, GDPlayerData playerData, String permission, TrustType requiredTrust,
            Set<Context> contexts) {
        // A persistent value other than UNDEFINED wins; transient data is read only when
        // persistent data has none.
        final Tristate value = PermissionUtil.getInstance().getPermissionValue(claim, trustHolder, permission, contexts, PermissionDataType.PERSISTENT);
        if (value != Tristate.UNDEFINED) {
            return value;
        }
        return PermissionUtil.getInstance().getPermissionValue(claim, trustHolder, permission, contexts, PermissionDataType.TRANSIENT);
    }

    /**
     * Reads an option's text as the type, or null when it cannot.
     */
    private static Object parseValue(Class<?> type, String value) {
        try {
            // Numbers are trimmed first, so " 5 " reads as 5; a malformed number lands in the
            // catch and yields null.
            if (type == Integer.class) {
                return Integer.valueOf(value.trim());
            } else if (type == Double.class) {
                return Double.valueOf(value.trim());
            } else if (type == Boolean.class) {
                // Only "true" or "false", in any case, count; "yes" gives null rather than false.
                return value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false") ? Boolean.valueOf(value) : null;
            } else if (type == String.class) {
                // Text is returned as stored, not trimmed.
                return value;
            } else if (type == Tristate.class) {
                // Constant types match a public constant of their constants class by its toString,
                // ignoring case.
                return findConstant(Tristate.class, value);
            } else if (type == GameModeType.class) {
                return findConstant(GameModeTypes.class, value);
            } else if (type == WeatherType.class) {
                return findConstant(WeatherTypes.class, value);
            } else if (type == CreateModeType.class) {
                return findConstant(CreateModeTypes.class, value);
            }
        } catch (NumberFormatException e) {
            return null;
        }
        // Any other type has no parser and yields null.
        return null;
    }

    private static Object findConstant(Class<?> constants, String value) {
        // getFields covers public fields, inherited ones included; each is read with a null target
        // and the first whose text matches is returned.
        for (Field field : constants.getFields()) {
            try {
                final Object constant = field.get(null);
                if (constant != null && constant.toString().equalsIgnoreCase(value)) {
                    return constant;
                }
            } catch (IllegalAccessException e) {
                // A public field that cannot be read is reported as an unchecked exception instead
                // of being skipped.
                throw new IllegalStateException(e);
            }
        }
        return null;
    }
}
