// Stand-in for the grid kernel's cache: a map under one lock, with locking transactions and continuous
// queries; the map of a REPLICATED cache is one store shared by the nodes of its cluster.
package org.renvano.grid.cache;

import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.locks.ReentrantLock;
import org.renvano.grid.GridException;
import org.renvano.grid.cache.query.GridCacheContinuousQuery;
import org.renvano.grid.dr.cache.sender.GridDrPauseReason;
import org.renvano.grid.kernal.processors.cache.*;
import org.renvano.grid.kernal.processors.dr.*;
import org.renvano.grid.util.future.GridFutureAdapter;

@SuppressWarnings("unchecked")
public class GridCache<K, V> implements GridCacheProjection<K, V> {
    private static final Object REMOVED = new Object();

    private final GridCacheContext<K, V> cctx;

    private final Store store;

    private final Metrics metrics = new Metrics();

    public GridCache(GridCacheContext<K, V> cctx, Store store) {
        this.cctx = cctx;
        this.store = store;
    }

    public GridCacheConfiguration configuration() {
        return cctx.config();
    }

    public GridCacheContext<K, V> context() {
        return cctx;
    }

    public Metrics metrics0() {
        return metrics;
    }

    public GridCache<K, V> queries() {
        return this;
    }

    public GridCacheContinuousQuery<K, V> createContinuousQuery() {
        return new GridCacheContinuousQuery<>(store.qrys);
    }

    /**
     * This stub's projection filters only the key set, and only by key class; get and removeAll
     * pass through unchecked and the value class is ignored. The grid cache's typed projection
     * filters entries by both key and value type.
     */
    public <K1, V1> GridCacheProjection<K1, V1> projection(Class<K1> keyCls, Class<V1> valCls) {
        GridCache<K1, V1> c = (GridCache<K1, V1>)this;

        return new GridCacheProjection<K1, V1>() {
            @Override public Set<K1> keySet() {
                Set<K1> keys = c.keySet();

                keys.removeIf(k -> !keyCls.isInstance(k));

                return keys;
            }

            @Override public V1 get(K1 key) {
                return c.get(key);
            }

            @Override public void removeAll(Collection<? extends K1> keys) throws GridException {
                c.removeAll(keys);
            }
        };
    }

    @Override public Set<K> keySet() {
        Set<K> keys = new HashSet<>((Set<K>)store.map.keySet());
        Tx tx = store.tx.get();

        if (tx != null) {
            for (Map.Entry<Object, Object> e : tx.writes.entrySet()) {
                if (e.getValue() == REMOVED)
                    keys.remove(e.getKey());
                else
                    keys.add((K)e.getKey());
            }
        }

        return keys;
    }

    @Override public V get(K key) {
        Tx tx = store.tx.get();

        if (tx != null && tx.writes.containsKey(key)) {
            Object v = tx.writes.get(key);

            return v == REMOVED ? null : (V)v;
        }

        return (V)store.map.get(key);
    }

    public boolean putx(K key, V val) throws GridException {
        write(Map.of(key, val));

        return true;
    }

    public V remove(K key) throws GridException {
        V old = get(key);

        write(Map.of(key, REMOVED));

        return old;
    }

    @Override public void removeAll(Collection<? extends K> keys) throws GridException {
        Map<Object, Object> writes = new LinkedHashMap<>();

        for (K k : keys)
            writes.put(k, REMOVED);

        write(writes);
    }

    /**
     * This stub ignores the concurrency and isolation arguments and takes one lock over the whole
     * store until commit or close, so transactions on it run one at a time. The grid cache instead
     * locks according to the given concurrency and isolation modes.
     */
    public GridCacheTx txStart(GridCacheTxConcurrency concurrency, GridCacheTxIsolation isolation) {
        store.lock.lock();

        Tx tx = new Tx(this, cctx.kernalContext().discovery().topologyVersion());

        store.tx.set(tx);
        store.txs.add(tx);

        return tx;
    }

    public Collection<GridCacheTxEx<K, V>> txs() {
        return new ArrayList<>((Collection<GridCacheTxEx<K, V>>)(Collection<?>)store.txs);
    }

    private void write(Map<Object, Object> writes) throws GridException {
        Tx tx = store.tx.get();

        if (tx != null)
            tx.writes.putAll(writes);
        else {
            try (GridCacheTx t = txStart(null, null)) {
                ((Tx)t).writes.putAll(writes);

                t.commit();
            }
        }
    }

    private void finish(Tx tx, boolean commit) throws GridException {
        if (store.tx.get() != tx)
            return;

        List<Map.Entry<K, V>> committed = new ArrayList<>();

        try {
            if (commit) {
                for (Map.Entry<Object, Object> e : tx.writes.entrySet()) {
                    V v = e.getValue() == REMOVED ? null : (V)e.getValue();

                    if (v == null)
                        store.map.remove(e.getKey());
                    else
                        store.map.put(e.getKey(), v);

                    committed.add(new AbstractMap.SimpleImmutableEntry<>((K)e.getKey(), v));
                }
            }
        }
        finally {
            store.tx.remove();
            store.txs.remove(tx);
            store.lock.unlock();

            tx.finishFut.onDone();
        }

        if (committed.isEmpty())
            return;

        for (GridCacheContinuousQuery<?, ?> qry : store.qrys)
            ((GridCacheContinuousQuery<K, V>)qry).onUpdated(cctx.localNodeId(), committed);

        if (cctx.isDrEnabled() && cctx.dr() != null) {
            for (Map.Entry<K, V> e : committed) {
                byte[] keyBytes = cctx.gridConfig().getMarshaller().marshal(e.getKey());

                cctx.dr().replicate(new GridDrRawEntry<>(e.getKey(), keyBytes, e.getValue()), GridDrType.DR_PRIMARY);
            }
        }
    }

    public static class Store {
        private final Map<Object, Object> map = new ConcurrentHashMap<>();

        private final ReentrantLock lock = new ReentrantLock();

        private final ThreadLocal<Tx> tx = new ThreadLocal<>();

        private final Collection<Tx> txs = ConcurrentHashMap.newKeySet();

        private final Collection<GridCacheContinuousQuery<?, ?>> qrys = new CopyOnWriteArrayList<>();
    }

    public static class Metrics {
        public void onPauseStateChanged(GridDrPauseReason reason, String err) {
            // No-op: nothing reads cache metrics here.
        }
    }

    private static class Tx implements GridCacheTx, GridCacheTxEx<Object, Object> {
        private final Map<Object, Object> writes = new LinkedHashMap<>();

        private final GridCache<?, ?> cache;

        private final long topVer;

        private final GridFutureAdapter<?> finishFut = new GridFutureAdapter<>();

        private Tx(GridCache<?, ?> cache, long topVer) {
            this.cache = cache;
            this.topVer = topVer;
        }

        @Override public void commit() throws GridException {
            cache.finish(this, true);
        }

        @Override public void close() throws GridException {
            cache.finish(this, false);
        }

        @Override public boolean local() {
            return true;
        }

        @Override public long topologyVersion() {
            return topVer;
        }

        @Override public GridFutureAdapter<?> finishFuture() {
            return finishFut;
        }
    }
}
