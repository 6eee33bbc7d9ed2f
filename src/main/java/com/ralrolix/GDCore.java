/*
 * Implements the public API by passing each call to the plug-in's data store or to the static
 * snapshot maps in BaseStorage.
 */
package com.ralrolix;

import com.ralrolix.api.Core;
import com.ralrolix.api.claim.Claim;
import com.ralrolix.api.claim.ClaimSnapshot;
import com.ralrolix.storage.BaseStorage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The API's core, on the plug-in's data store.
 */
public class GDCore implements Core {

    @Override
    public List<Claim> getAllClaims() {
        // A new list is returned, so callers who change it leave the store's own collection
        // untouched.
        return new ArrayList<>(RalroLixPlugin.getInstance().dataStore.getAllClaims());
    }

    @Override
    public void deleteAdminClaimGroup(String name) {
        RalroLixPlugin.getInstance().dataStore.deleteClaimGroup(name);
    }

    @Override
    public void deleteAdminClaimSnapshot(String group, String name) {
        deleteSnapshot(BaseStorage.ADMIN_SNAPSHOTS, group, name);
    }

    @Override
    public void deletePublicClaimSnapshot(String group, String name) {
        deleteSnapshot(BaseStorage.PUBLIC_SNAPSHOTS, group, name);
    }

    private static void deleteSnapshot(Map<String, Map<String, ClaimSnapshot>> snapshots, String group, String name) {
        // A null group is stored under "_root_", so deleting from group null removes from the
        // ungrouped snapshots.
        final String key = group == null ? "_root_" : group;
        final Map<String, ClaimSnapshot> groupSnapshots = snapshots.get(key);
        if (groupSnapshots != null) {
            groupSnapshots.remove(name);
            // An emptied group is removed entirely. For example, deleting the only snapshot "a" in
            // group "g" also removes the key "g".
            if (groupSnapshots.isEmpty()) {
                snapshots.remove(key);
            }
        }
    }
}
