/*
 * Records the value one flag of a flag definition resolves to on a claim. It keeps the contexts
 * the value was found under, its source as a Type and, for inherited values, the parent claim's id
 * and kind. Instances are built by the flag lookups and read back by the menu, which turns each
 * into one hover line through getComponent. getType(TabType) maps a trust tab to the Type its
 * values carry.
 */
package com.ralrolix.permission.flag;

import com.ralrolix.api.Tristate;
import com.ralrolix.api.permission.Context;
import com.ralrolix.api.permission.flag.FlagData;
import com.ralrolix.lib.kyori.adventure.text.Component;
import com.ralrolix.lib.kyori.adventure.text.TextComponent;
import com.ralrolix.lib.kyori.adventure.text.format.NamedTextColor;
import com.ralrolix.permission.ui.TabType;

import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

/**
 * The value one flag of a definition resolves to on a claim, and where it was found.
 */
public class GDActiveFlagData {

    /**
     * Where a resolved value came from. The five trust kinds mirror the trust tabs through
     * getType(TabType), and UNDEFINED covers any tab without one.
     */
    public enum Type {
        OWNER_OVERRIDE,
        OWNER_OVERRIDE_PARENT_INHERIT,
        OVERRIDE,
        OWNER,
        CLAIM_PARENT_INHERIT,
        CLAIM,
        DEFAULT,
        ACCESSOR,
        CONTAINER,
        BUILDER,
        MANAGER,
        RESIDENT,
        UNDEFINED
    }

    private final GDFlagDefinition flagDefinition;
    private final FlagData flagData;
    private final Tristate value;
    private final Set<Context> contexts;
    /**
     * Both this and the friendly type are null when the value was not inherited, which is what the
     * five-argument constructor passes.
     */
    private final UUID inheritParentUniqueId;
    private final Component inheritParentFriendlyType;
    private final Type type;

    /**
     * For values found on the claim itself: delegates with no inherit parent.
     */
    public GDActiveFlagData(GDFlagDefinition flagDefinition, FlagData flagData, Tristate value, Set<Context> contexts, Type type) {
        this(flagDefinition, flagData, value, contexts, null, null, type);
    }

    public GDActiveFlagData(GDFlagDefinition flagDefinition, FlagData flagData, Tristate value, Set<Context> contexts, UUID inheritParentUniqueId,
            Component inheritParentFriendlyType, Type type) {
        this.flagDefinition = flagDefinition;
        this.flagData = flagData;
        this.value = value;
        // Copied, since the lookups keep changing the set they pass in.
        this.contexts = new HashSet<>(contexts);
        this.inheritParentUniqueId = inheritParentUniqueId;
        this.inheritParentFriendlyType = inheritParentFriendlyType;
        this.type = type;
    }

    /**
     * The result type a trust tab's values have.
     */
    public static Type getType(TabType tabType) {
        // PUBLIC, OWNER and ADVANCED have no trust type of their own and fall to UNDEFINED, e.g.
        // getType(TabType.OWNER) returns Type.UNDEFINED.
        switch (tabType) {
            case ACCESSOR:
                return Type.ACCESSOR;
            case CONTAINER:
                return Type.CONTAINER;
            case BUILDER:
                return Type.BUILDER;
            case MANAGER:
                return Type.MANAGER;
            case RESIDENT:
                return Type.RESIDENT;
            default:
                return Type.UNDEFINED;
        }
    }

    public Type getType() {
        return this.type;
    }

    public Tristate getValue() {
        return this.value;
    }

    public UUID getInheritParentUniqueId() {
        return this.inheritParentUniqueId;
    }

    public Component getInheritParentFriendlyType() {
        return this.inheritParentFriendlyType;
    }

    /**
     * One line for the conflict hover: group and definition, the flag, its value, where it was
     * found and the contexts, e.g. "user:block-break block-break=false (claim) [gd_claim=...]".
     */
    public Component getComponent(String flagGroup) {
        // TRUE shows green, FALSE red, and anything else, such as UNDEFINED, gray.
        final NamedTextColor valueColor = this.value == Tristate.TRUE ? NamedTextColor.GREEN : this.value == Tristate.FALSE ? NamedTextColor.RED : NamedTextColor.GRAY;
        final TextComponent.Builder builder = Component.text()
                .append(Component.text(flagGroup + ":" + this.flagDefinition.getName() + " ", NamedTextColor.AQUA))
                .append(Component.text(this.flagData.getFlag().getName(), NamedTextColor.GREEN))
                .append(Component.text("="))
                .append(Component.text(this.value.name().toLowerCase(), valueColor))
                .append(Component.text(" (" + this.type.name().toLowerCase() + ")", NamedTextColor.GRAY));
        // An empty context set adds nothing, so the line ends at the source type in parentheses.
        if (!this.contexts.isEmpty()) {
            // Sorting the context strings in a TreeSet keeps the bracketed list in the same order
            // every time, whatever order the HashSet iterates in.
            final Set<String> contextNames = new TreeSet<>();
            for (Context context : this.contexts) {
                contextNames.add(context.toString());
            }
            builder.append(Component.text(" " + contextNames, NamedTextColor.DARK_AQUA));
        }
        return builder.build();
    }
}
