package org.renvano.grid.dr.cache.sender;

import org.renvano.grid.kernal.processors.dr.GridDrRawEntry;

/**
 * Filter of the cache updates that are replicated.
 */
public interface GridDrSenderCacheEntryFilter<K, V> {
    /** @return {@code True} if the update is replicated. */
    public boolean accept(GridDrRawEntry<K, V> entry);
}
