/*
 * Starts three nodes in one JVM and replicates between them: a receiver hub node in data center 2,
 * plus a sender hub node and a data node in data center 1. The data node writes five entries, then
 * the code polls the receiver node's cache until they arrive, prints them and the data node's
 * pause state, and stops every started node in reverse order. The config and cache helpers build
 * the node and cache configurations, and both data center 1 nodes share a replicated DR system
 * cache.
 */
package org.renvano.grid.examples;

import java.net.InetSocketAddress;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;

import org.renvano.grid.GridConfiguration;
import org.renvano.grid.cache.GridCache;
import org.renvano.grid.cache.GridCacheConfiguration;
import org.renvano.grid.cache.GridCacheMode;
import org.renvano.grid.dr.cache.sender.GridDrSenderCacheConfiguration;
import org.renvano.grid.dr.hub.receiver.GridDrReceiverHubConfiguration;
import org.renvano.grid.dr.hub.sender.GridDrSenderHubConfiguration;
import org.renvano.grid.kernal.GridKernal;
import org.renvano.grid.util.typedef.internal.CU;

/**
 * Starts two data centers in one JVM and replicates a few entries from data center 1 to data center 2.
 */
public class DrExample {
    /** Cache name. */
    private static final String CACHE = "partitioned";

    /** @param args Receiver hub port, optional. */
    public static void main(String[] args) throws Exception {
        // The receiver hub listens on this port, and the sender hub's address map below points at
        // the same host and port, so the two always agree.
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 49100;

        GridDrReceiverHubConfiguration rcvHubCfg = new GridDrReceiverHubConfiguration();

        rcvHubCfg.setLocalInboundHost("127.0.0.1");
        rcvHubCfg.setLocalInboundPort(port);

        GridDrSenderHubConfiguration sndHubCfg = new GridDrSenderHubConfiguration();

        sndHubCfg.setCacheNames(CACHE);
        // Key 2 must equal the data center ID given to rcvCfg.
        sndHubCfg.setReceiverHubAddresses(Collections.singletonMap((byte)2, new InetSocketAddress("127.0.0.1", port)));

        GridCacheConfiguration sysCache = cache(CU.cacheNameForDrSystemCache(CACHE), null);

        sysCache.setCacheMode(GridCacheMode.REPLICATED);

        // Data center 2: a receiver hub node; data center 1: a sender hub node and a data node.
        GridConfiguration rcvCfg = config(2, cache(CACHE, null));
        GridConfiguration hubCfg = config(1, sysCache);
        // Only this node's cache has a sender configuration, so only it replicates; its null entry
        // filter lets every update through.
        GridConfiguration dataCfg = config(1, cache(CACHE, new GridDrSenderCacheConfiguration()), sysCache);

        rcvCfg.setDrReceiverHubConfiguration(rcvHubCfg);
        hubCfg.setDrSenderHubConfiguration(sndHubCfg);

        Deque<GridKernal> nodes = new ArrayDeque<>();

        try {
            // push adds at the front, so afterwards peek is the data node and getLast is the
            // receiver node.
            for (GridConfiguration cfg : new GridConfiguration[] {rcvCfg, hubCfg, dataCfg})
                nodes.push(GridKernal.start(cfg));

            GridCache<Integer, String> cache = nodes.peek().cache(CACHE);
            GridCache<Integer, String> rmtCache = nodes.getLast().cache(CACHE);

            for (int i = 0; i < 5; i++)
                cache.putx(i, "value-" + i);

            // Waits at most 100 × 100 ms, about 10 seconds, and stops early once all five keys are
            // present.
            for (int i = 0; i < 100 && rmtCache.keySet().size() < 5; i++)
                Thread.sleep(100);

            for (int i = 0; i < 5; i++)
                System.out.println(">>> Data center 2: " + i + " = " + rmtCache.get(i));

            System.out.println(">>> Data center 1: " + nodes.peek().drManager(CACHE).drPauseState());
        }
        finally {
            // If a start threw, only the nodes already started are in the deque to stop.
            while (!nodes.isEmpty())
                nodes.pop().stop(false);
        }
    }

    /** @return Configuration of a node of that data center with those caches. */
    private static GridConfiguration config(int dataCenterId, GridCacheConfiguration... caches) {
        GridConfiguration cfg = new GridConfiguration();

        // Gives the three nodes distinct names: dc2-1, dc1-1 and dc1-2.
        cfg.setGridName("dc" + dataCenterId + "-" + caches.length);
        cfg.setDataCenterId((byte)dataCenterId);
        cfg.setCacheConfiguration(caches);

        return cfg;
    }

    /** @return Configuration of that cache, with that DR sender configuration or none. */
    private static GridCacheConfiguration cache(String name, GridDrSenderCacheConfiguration drCfg) {
        GridCacheConfiguration ccfg = new GridCacheConfiguration();

        ccfg.setName(name);
        ccfg.setDrSenderConfiguration(drCfg);

        return ccfg;
    }
}
