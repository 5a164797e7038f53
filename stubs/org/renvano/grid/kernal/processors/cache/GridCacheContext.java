// Stand-in for the grid kernel's cache context: one cache of one node.
package org.renvano.grid.kernal.processors.cache;

import java.util.*;
import org.renvano.grid.*;
import org.renvano.grid.cache.*;
import org.renvano.grid.kernal.GridKernalContext;
import org.renvano.grid.kernal.processors.cache.dr.GridCacheDrManager;

public class GridCacheContext<K, V> {
    public static final int PARTITIONS = 1024;

    private final GridKernalContext ctx;

    private final GridCacheConfiguration ccfg;

    private final GridCache<K, V> cache;

    private GridCacheDrManager<K, V> dr;

    public GridCacheContext(GridKernalContext ctx, GridCacheConfiguration ccfg, GridCache.Store store) {
        this.ctx = ctx;
        this.ccfg = ccfg;

        cache = new GridCache<>(this, store);
    }

    public GridKernalContext kernalContext() {
        return ctx;
    }

    public GridConfiguration gridConfig() {
        return ctx.config();
    }

    public GridCacheConfiguration config() {
        return ccfg;
    }

    public String name() {
        return ccfg.getName();
    }

    public String gridName() {
        return ctx.gridName();
    }

    public boolean isDrEnabled() {
        return ccfg.getDrSenderConfiguration() != null;
    }

    public GridCache<K, V> cache() {
        return cache;
    }

    public GridCacheDrManager<K, V> dr() {
        return dr;
    }

    public void dr(GridCacheDrManager<K, V> dr) {
        this.dr = dr;
    }

    public UUID localNodeId() {
        return ctx.localNodeId();
    }

    public GridNode localNode() {
        return ctx.localNode();
    }

    public GridKernalContext.Discovery discovery() {
        return ctx.discovery();
    }

    public GridKernalContext.Events events() {
        return ctx.events();
    }

    public int partition(Object key) {
        return (key.hashCode() & Integer.MAX_VALUE) % PARTITIONS;
    }

    public Tm tm() {
        return new Tm();
    }

    public class Tm {
        @SuppressWarnings("unchecked")
        public <K1, V1> Collection<GridCacheTxEx<K1, V1>> txs() {
            return (Collection<GridCacheTxEx<K1, V1>>)(Collection<?>)cache.txs();
        }
    }
}
