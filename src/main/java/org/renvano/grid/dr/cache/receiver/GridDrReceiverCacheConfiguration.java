package org.renvano.grid.dr.cache.receiver;

/**
 * Replication configuration of a cache on the receiving side.
 */
public class GridDrReceiverCacheConfiguration {
    /** Conflict resolver, started and stopped with the cache. */
    private Object conflictRslvr;

    /** @return Conflict resolver. */
    public Object getConflictResolver() {
        return conflictRslvr;
    }

    /** @param conflictRslvr Conflict resolver. */
    public void setConflictResolver(Object conflictRslvr) {
        this.conflictRslvr = conflictRslvr;
    }
}
