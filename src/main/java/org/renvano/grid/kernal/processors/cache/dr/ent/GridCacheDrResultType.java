package org.renvano.grid.kernal.processors.cache.dr.ent;

/**
 * Result of the replication of entries.
 */
public enum GridCacheDrResultType {
    /** Every batch was acknowledged. */
    SUCCESS
}
