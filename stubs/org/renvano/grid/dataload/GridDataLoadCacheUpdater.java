// Stand-in for the grid kernel's data loader updater: applies loaded entries to a cache.
package org.renvano.grid.dataload;

import java.util.*;
import org.renvano.grid.GridException;
import org.renvano.grid.cache.GridCache;

public interface GridDataLoadCacheUpdater<K, V> {
    void update(GridCache<K, V> cache, Collection<? extends Map.Entry<K, V>> entries) throws GridException;
}
