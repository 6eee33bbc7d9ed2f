package com.ralrolix.util;

import com.ralrolix.internal.pagination.PaginationList;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The chat page each player looks at: a redrawn page opens at the player's active page, and a
 * command run from a menu starts again at the first.
 */
public class PaginationUtil {

    private static final PaginationUtil instance = new PaginationUtil();

    private final Map<UUID, Integer> activePages = new ConcurrentHashMap<>();
    private final Map<UUID, PaginationList> lastLists = new ConcurrentHashMap<>();

    public static PaginationUtil getInstance() {
        return instance;
    }

    public void resetActivePage(UUID uniqueId) {
        this.activePages.remove(uniqueId);
    }

    public int getActivePage(UUID uniqueId) {
        return this.activePages.getOrDefault(uniqueId, 1);
    }

    public void setActivePage(UUID uniqueId, int page) {
        this.activePages.put(uniqueId, page);
    }

    public PaginationList getLastList(UUID uniqueId) {
        return this.lastLists.get(uniqueId);
    }

    public void setLastList(UUID uniqueId, PaginationList list) {
        this.lastLists.put(uniqueId, list);
    }
}
