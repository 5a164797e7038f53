// Stand-in for the grid kernel's node context: configuration, logger, caches, data loaders, ports,
// discovery, local events and messaging of one node.
package org.renvano.grid.kernal;

import java.util.*;
import java.util.concurrent.*;
import org.renvano.grid.*;
import org.renvano.grid.cache.GridCache;
import org.renvano.grid.dataload.GridDataLoader;
import org.renvano.grid.events.GridEvent;
import org.renvano.grid.kernal.managers.eventstorage.GridLocalEventListener;
import org.renvano.grid.kernal.processors.cache.GridCacheContext;
import org.renvano.grid.logger.GridLogger;
import org.renvano.grid.marshaller.GridJdkMarshaller;
import org.renvano.grid.spi.GridPortProtocol;
import org.renvano.grid.thread.GridThreadFactory;
import org.renvano.grid.util.typedef.P2;
import org.renvano.grid.util.typedef.internal.CU;

public class GridKernalContext {
    private final GridConfiguration cfg;

    private final GridKernal.Cluster cluster;

    private final GridNode node = new GridNode();

    final Map<String, GridCacheContext<?, ?>> caches = new ConcurrentHashMap<>();

    private final Discovery disco = new Discovery();

    private final Events evts = new Events();

    private final Io io = new Io();

    private final Ports ports = new Ports();

    final ExecutorService msgExec;

    GridKernalContext(GridConfiguration cfg, GridKernal.Cluster cluster) {
        this.cfg = cfg;
        this.cluster = cluster;

        msgExec = Executors.newSingleThreadExecutor(new GridThreadFactory(cfg.getGridName(), "msg"));
    }

    GridKernal.Cluster cluster() {
        return cluster;
    }

    private GridKernal kernal(UUID id) {
        for (GridKernal k : cluster.nodes)
            if (k.context().localNodeId().equals(id))
                return k;

        return null;
    }

    public GridConfiguration config() {
        return cfg;
    }

    public String gridName() {
        return cfg.getGridName();
    }

    public GridLogger log(Class<?> cls) {
        return new GridLogger(cls);
    }

    public UUID localNodeId() {
        return node.id();
    }

    public GridNode localNode() {
        return node;
    }

    public Discovery discovery() {
        return disco;
    }

    public Events events() {
        return evts;
    }

    public Io io() {
        return io;
    }

    public Ports ports() {
        return ports;
    }

    public GridKernalContext cache() {
        return this;
    }

    @SuppressWarnings("unchecked")
    public <K, V> GridCache<K, V> cache(String name) {
        GridCacheContext<K, V> cctx = (GridCacheContext<K, V>)caches.get(CU.mask(name));

        return cctx != null ? cctx.cache() : null;
    }

    public GridKernalContext dataLoad() {
        return this;
    }

    public <K, V> GridDataLoader<K, V> dataLoader(String cacheName, boolean ignored) {
        return new GridDataLoader<>(this, cacheName);
    }

    public class Discovery {
        public Collection<GridNode> allNodes() {
            Collection<GridNode> nodes = new ArrayList<>();

            for (GridKernal k : cluster.nodes)
                nodes.add(k.context().localNode());

            return nodes;
        }

        public GridNode node(UUID id) {
            GridKernal k = kernal(id);

            return k != null ? k.context().localNode() : null;
        }

        public boolean alive(UUID id) {
            return node(id) != null;
        }

        public long topologyVersion() {
            return cluster.topVer;
        }
    }

    public class Events {
        private final Map<GridLocalEventListener, int[]> lsnrs = new ConcurrentHashMap<>();

        public void addListener(GridLocalEventListener lsnr, int... types) {
            lsnrs.put(lsnr, types);
        }

        public boolean removeListener(GridLocalEventListener lsnr) {
            return lsnrs.remove(lsnr) != null;
        }

        void record(GridEvent evt) {
            for (Map.Entry<GridLocalEventListener, int[]> e : lsnrs.entrySet())
                for (int type : e.getValue())
                    if (type == evt.type())
                        e.getKey().onEvent(evt);
        }
    }

    public class Io {
        private final Map<Object, Collection<P2<UUID, Object>>> lsnrs = new ConcurrentHashMap<>();

        public void addMessageListener(Object topic, P2<UUID, Object> lsnr) {
            lsnrs.computeIfAbsent(topic, t -> new CopyOnWriteArrayList<>()).add(lsnr);
        }

        public void removeMessageListener(Object topic, P2<UUID, Object> lsnr) {
            lsnrs.getOrDefault(topic, new ArrayList<>()).remove(lsnr);
        }

        /** Sends a copy of the message, which the node's listeners of the topic get asynchronously, in order. */
        public void send(UUID nodeId, Object topic, Object msg) throws GridException {
            GridKernal dst = kernal(nodeId);

            if (dst == null)
                throw new GridTopologyException("Failed to send message, node left the grid: " + nodeId);

            GridJdkMarshaller marsh = new GridJdkMarshaller();

            Object copy = marsh.unmarshal(marsh.marshal(msg), null);

            Collection<P2<UUID, Object>> dstLsnrs = dst.context().io().lsnrs.get(topic);

            try {
                if (dstLsnrs != null)
                    for (P2<UUID, Object> lsnr : dstLsnrs)
                        dst.context().msgExec.execute(() -> lsnr.apply(localNodeId(), copy));
            }
            catch (RejectedExecutionException e) {
                throw new GridTopologyException("Failed to send message, node left the grid: " + nodeId);
            }
        }
    }

    public class Ports {
        public void registerPort(int port, GridPortProtocol proto, Class<?> cls) {
            // No-op: nothing reads the registered ports here.
        }

        public void deregisterPorts(Class<?> cls) {
            // No-op.
        }
    }
}
