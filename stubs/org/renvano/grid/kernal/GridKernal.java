// Stand-in for the grid kernel's node starter. Nodes of one data center ID form a cluster in this JVM.
// Start: caches, DR managers, DR processor, start callbacks, join, kernal start callbacks. Stop: the reverse.
package org.renvano.grid.kernal;

import java.util.*;
import java.util.concurrent.*;
import org.renvano.grid.*;
import org.renvano.grid.cache.*;
import org.renvano.grid.events.*;
import org.renvano.grid.kernal.processors.cache.*;
import org.renvano.grid.kernal.processors.cache.dr.GridCacheDrManager;
import org.renvano.grid.kernal.processors.cache.dr.ent.GridEntCacheDrManager;
import org.renvano.grid.kernal.processors.dr.ent.GridEntDrProcessor;
import org.renvano.grid.util.typedef.internal.CU;

@SuppressWarnings({"unchecked", "rawtypes"})
public class GridKernal {
    private static final Map<Byte, Cluster> CLUSTERS = new ConcurrentHashMap<>();

    private final GridKernalContext ctx;

    private final List<GridCacheContext> drCaches = new ArrayList<>();

    private final GridEntDrProcessor<?, ?> dr;

    private volatile boolean stopped;

    private GridKernal(GridConfiguration cfg) {
        Cluster cluster = CLUSTERS.computeIfAbsent(cfg.getDataCenterId(), id -> new Cluster());

        ctx = new GridKernalContext(cfg, cluster);

        List<String> names = new ArrayList<>();

        for (GridCacheConfiguration ccfg : cfg.getCacheConfiguration()) {
            GridCache.Store store = ccfg.getCacheMode() == GridCacheMode.REPLICATED ?
                cluster.stores.computeIfAbsent(CU.mask(ccfg.getName()), n -> new GridCache.Store()) :
                new GridCache.Store();

            GridCacheContext cctx = new GridCacheContext(ctx, ccfg, store);

            if (ccfg.getDrSenderConfiguration() != null) {
                cctx.dr(new GridEntCacheDrManager());

                drCaches.add(cctx);
            }

            ctx.caches.put(CU.mask(ccfg.getName()), cctx);

            names.add(CU.mask(ccfg.getName()));
        }

        ctx.localNode().attribute(CU.ATTR_CACHE_NAMES, names);

        dr = new GridEntDrProcessor<>(ctx);
    }

    public static GridKernal start(GridConfiguration cfg) throws GridException {
        GridKernal k = new GridKernal(cfg);

        try {
            for (GridCacheContext cctx : k.drCaches)
                ((GridCacheManagerAdapter)cctx.dr()).start(cctx);

            k.dr.start();

            k.join();

            for (GridCacheContext cctx : k.drCaches)
                ((GridCacheManagerAdapter)cctx.dr()).onKernalStart();

            k.dr.onKernalStart();
        }
        catch (GridException | RuntimeException e) {
            k.stop(true);

            throw e;
        }

        return k;
    }

    public void stop(boolean cancel) {
        if (stopped)
            return;

        stopped = true;

        dr.onKernalStop(cancel);

        for (GridCacheContext cctx : drCaches)
            ((GridCacheManagerAdapter)cctx.dr()).onKernalStop(cancel);

        Cluster cluster = ctx.cluster();
        long topVer = 0;

        synchronized (cluster) {
            if (cluster.nodes.remove(this))
                topVer = ++cluster.topVer;

            if (cluster.nodes.isEmpty())
                CLUSTERS.remove(ctx.config().getDataCenterId(), cluster);
        }

        GridDiscoveryEvent evt = new GridDiscoveryEvent(cancel ? GridEventType.EVT_NODE_FAILED :
            GridEventType.EVT_NODE_LEFT, ctx.localNode(), topVer);

        for (GridKernal k : topVer > 0 ? cluster.nodes : List.<GridKernal>of())
            k.ctx.events().record(evt);

        dr.stop(cancel);

        ctx.msgExec.shutdown();

        for (GridCacheContext cctx : drCaches)
            ((GridCacheManagerAdapter)cctx.dr()).stop(cancel);
    }

    private void join() {
        Cluster cluster = ctx.cluster();
        long topVer;

        synchronized (cluster) {
            topVer = ++cluster.topVer;

            ctx.localNode().order(topVer);

            cluster.nodes.add(this);
        }

        GridDiscoveryEvent evt = new GridDiscoveryEvent(GridEventType.EVT_NODE_JOINED, ctx.localNode(), topVer);

        for (GridKernal k : cluster.nodes)
            if (k != this)
                k.ctx.events().record(evt);
    }

    public GridKernalContext context() {
        return ctx;
    }

    public <K, V> GridCache<K, V> cache(String name) {
        return ctx.cache(name);
    }

    public <K, V> GridCacheDrManager<K, V> drManager(String cacheName) {
        GridCache<K, V> cache = cache(cacheName);

        return cache != null ? cache.context().dr() : null;
    }

    public GridEntDrProcessor<?, ?> drProcessor() {
        return dr;
    }

    static class Cluster {
        final List<GridKernal> nodes = new CopyOnWriteArrayList<>();

        final Map<String, GridCache.Store> stores = new ConcurrentHashMap<>();

        volatile long topVer;
    }
}
