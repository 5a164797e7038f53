// Stand-in for the grid kernel's cache utilities.
package org.renvano.grid.util.typedef.internal;

import java.util.Collection;
import org.renvano.grid.GridNode;
import org.renvano.grid.kernal.processors.cache.GridCacheContext;

public class CU {
    /** Node attribute: the masked names of the caches the node holds. */
    public static final String ATTR_CACHE_NAMES = "org.renvano.cache.names";

    public static String mask(String cacheName) {
        return cacheName == null ? "<default>" : cacheName;
    }

    public static String cacheNameForDrSystemCache(String cacheName) {
        return "renvano-dr-sys-cache-" + mask(cacheName);
    }

    public static boolean cacheNode(String cacheName, GridNode node) {
        Collection<String> names = node.attribute(ATTR_CACHE_NAMES);

        return names != null && names.contains(mask(cacheName));
    }

    /** The oldest node of the cache among the nodes that have joined by this topology version. */
    public static GridNode oldest(GridCacheContext<?, ?> cctx, long topVer) {
        GridNode oldest = null;

        for (GridNode node : cctx.discovery().allNodes()) {
            if (cacheNode(cctx.name(), node) && node.order() <= topVer &&
                (oldest == null || node.order() < oldest.order()))
                oldest = node;
        }

        return oldest;
    }
}
