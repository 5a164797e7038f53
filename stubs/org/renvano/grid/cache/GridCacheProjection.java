// Stand-in for the grid kernel's cache projection.
package org.renvano.grid.cache;

import java.util.*;
import org.renvano.grid.GridException;

public interface GridCacheProjection<K, V> {
    Set<K> keySet();

    V get(K key) throws GridException;

    void removeAll(Collection<? extends K> keys) throws GridException;
}
