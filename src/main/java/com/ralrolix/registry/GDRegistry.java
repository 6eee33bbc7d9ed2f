/*
 * Maps each API builder interface to a constructor reference for the plug-in's builder, filled
 * once in the constructor. createBuilder looks up the requested interface and returns a fresh
 * builder on each call.
 */
package com.ralrolix.registry;

import com.ralrolix.api.Registry;
import com.ralrolix.api.claim.ClaimGroup;
import com.ralrolix.api.claim.SnapshotApplySettings;
import com.ralrolix.api.claim.SnapshotCreateSettings;
import com.ralrolix.api.gui.Icon;
import com.ralrolix.api.permission.option.OptionData;
import com.ralrolix.api.permission.option.OptionDefinition;
import com.ralrolix.claim.GDClaimGroup;
import com.ralrolix.claim.GDSnapshotApplySettings;
import com.ralrolix.claim.GDSnapshotCreateSettings;
import com.ralrolix.gui.GDIcon;
import com.ralrolix.permission.option.GDOptionData;
import com.ralrolix.permission.option.GDOptionDefinition;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Makes the plug-in's builders for the API's builder types.
 */
public class GDRegistry implements Registry {

    /**
     * Keyed by the exact interface class, so asking for a subtype or an implementation class finds
     * nothing.
     */
    private final Map<Class<?>, Supplier<?>> builders = new HashMap<>();

    public GDRegistry() {
        this.builders.put(ClaimGroup.Builder.class, GDClaimGroup.GroupBuilder::new);
        this.builders.put(Icon.Builder.class, GDIcon.IconBuilder::new);
        this.builders.put(OptionData.Builder.class, GDOptionData.OptionDataBuilder::new);
        this.builders.put(OptionDefinition.Builder.class, GDOptionDefinition.OptionDefinitionBuilder::new);
        this.builders.put(SnapshotApplySettings.Builder.class, GDSnapshotApplySettings.SettingsBuilder::new);
        this.builders.put(SnapshotCreateSettings.Builder.class, GDSnapshotCreateSettings.SettingsBuilder::new);
    }

    @Override
    public <T> T createBuilder(Class<T> builderClass) {
        // Only the six interfaces put in the constructor are known; any other class throws
        // IllegalArgumentException naming it.
        final Supplier<?> supplier = this.builders.get(builderClass);
        if (supplier == null) {
            throw new IllegalArgumentException("No builder for " + builderClass.getName());
        }
        // Each call runs the supplier, so callers never share a builder; cast checks the result
        // against the requested class.
        return builderClass.cast(supplier.get());
    }
}
