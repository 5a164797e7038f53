// Stand-in for the grid kernel's internal view of a cache transaction.
package org.renvano.grid.kernal.processors.cache;

import org.renvano.grid.GridFuture;

public interface GridCacheTxEx<K, V> {
    boolean local();

    long topologyVersion();

    GridFuture<?> finishFuture();
}
