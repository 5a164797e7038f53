package org.renvano.grid.kernal.processors.dr;

import java.util.Collection;
import java.util.Map;

import org.renvano.grid.GridException;
import org.renvano.grid.cache.GridCache;
import org.renvano.grid.dataload.GridDataLoadCacheUpdater;

/**
 * Data loader updater of received DR entries: puts each entry, or removes its key when the value is null.
 */
public class GridDrDataLoadCacheUpdater<K, V> implements GridDataLoadCacheUpdater<K, V> {
    /** {@inheritDoc} */
    @Override public void update(GridCache<K, V> cache, Collection<? extends Map.Entry<K, V>> entries)
        throws GridException {
        for (Map.Entry<K, V> e : entries) {
            if (e.getValue() == null)
                cache.remove(e.getKey());
            else
                cache.putx(e.getKey(), e.getValue());
        }
    }
}
