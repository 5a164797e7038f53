// Stand-in for the grid kernel's data loader: applies the entries through its updater at once; tuning
// values are not acted on.
package org.renvano.grid.dataload;

import java.util.*;
import org.renvano.grid.*;
import org.renvano.grid.cache.GridCache;
import org.renvano.grid.kernal.GridKernalContext;
import org.renvano.grid.util.future.GridFutureAdapter;

public class GridDataLoader<K, V> {
    private final GridKernalContext ctx;

    private final String cacheName;

    private volatile GridDataLoadCacheUpdater<K, V> updater;

    private volatile boolean closed;

    public GridDataLoader(GridKernalContext ctx, String cacheName) {
        this.ctx = ctx;
        this.cacheName = cacheName;
    }

    public String cacheName() {
        return cacheName;
    }

    public void updater(GridDataLoadCacheUpdater<K, V> updater) {
        this.updater = updater;
    }

    public void perNodeBufferSize(int bufSize) {
        // No-op.
    }

    public void perNodeParallelLoadOperations(int parallelOps) {
        // No-op.
    }

    public void autoFlushFrequency(long flushFreq) {
        // No-op.
    }

    public GridFuture<?> addData(Collection<? extends Map.Entry<K, V>> entries) {
        GridFutureAdapter<?> fut = new GridFutureAdapter<>();

        try {
            GridCache<K, V> cache = ctx.cache().cache(cacheName);

            if (closed)
                throw new GridException("Data loader is closed: " + cacheName);

            if (cache == null)
                throw new GridException("Failed to load data, cache is not configured on this node: " + cacheName);

            updater.update(cache, entries);

            fut.onDone();
        }
        catch (GridException | RuntimeException e) {
            fut.onDone(e);
        }

        return fut;
    }

    public void close() throws GridException {
        close(false);
    }

    public void close(boolean cancel) throws GridException {
        closed = true;
    }
}
