// Stand-in for the grid kernel's continuous query: its callback gets the entries committed to the cache.
package org.renvano.grid.cache.query;

import java.util.*;
import org.renvano.grid.util.typedef.P2;

public class GridCacheContinuousQuery<K, V> {
    private final Collection<GridCacheContinuousQuery<?, ?>> qrys;

    private volatile P2<UUID, Collection<Map.Entry<K, V>>> cb;

    public GridCacheContinuousQuery(Collection<GridCacheContinuousQuery<?, ?>> qrys) {
        this.qrys = qrys;
    }

    public void callback(P2<UUID, Collection<Map.Entry<K, V>>> cb) {
        this.cb = cb;
    }

    public void execute() {
        qrys.add(this);
    }

    public void close() throws org.renvano.grid.GridException {
        qrys.remove(this);
    }

    public void onUpdated(UUID nodeId, Collection<Map.Entry<K, V>> entries) {
        cb.apply(nodeId, entries);
    }
}
