package com.ralrolix.permission.flag;

import com.ralrolix.api.Subject;
import com.ralrolix.api.claim.TrustType;
import com.ralrolix.api.gui.Icon;
import com.ralrolix.api.permission.Context;
import com.ralrolix.api.permission.flag.Flag;
import com.ralrolix.api.permission.flag.FlagData;
import com.ralrolix.lib.kyori.adventure.text.Component;
import com.ralrolix.permission.GDPermissionDefinition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * A named set of flags the flag menu toggles together. The required trust is the trust level
 * that allows the flags when no value is set for a trust tab.
 */
public class GDFlagDefinition extends GDPermissionDefinition {

    private final List<FlagData> flagData;
    private final TrustType requiredTrust;
    private final boolean ownerMode;

    public GDFlagDefinition(List<FlagData> flagData, String presetName, String displayName, Component description, String groupName, Icon icon,
            Subject subject, boolean isAdmin, Set<Context> contexts, TrustType requiredTrust, boolean ownerMode) {
        super(presetName, displayName, description, groupName, icon, subject, isAdmin, contexts, new HashMap<>());
        this.flagData = new ArrayList<>(flagData);
        this.requiredTrust = requiredTrust;
        this.ownerMode = ownerMode;
    }

    public List<FlagData> getFlagData() {
        return Collections.unmodifiableList(this.flagData);
    }

    public List<Flag> getFlags() {
        final List<Flag> flags = new ArrayList<>();
        for (FlagData data : this.flagData) {
            flags.add(data.getFlag());
        }
        return flags;
    }

    public TrustType getRequiredTrust() {
        return this.requiredTrust;
    }

    /**
     * Whether the owner tab offers this definition.
     */
    public boolean hasOwnerMode() {
        return this.ownerMode;
    }
}
