package org.renvano.grid.dr.cache.sender;

/**
 * Why replication of a cache is paused.
 */
public enum GridDrPauseReason {
    /** Paused by the user. */
    USER_REQUEST,

    /** No sender hub serves the cache. */
    NO_SND_HUBS,

    /** Every sender hub failed a batch. */
    BATCH_FAILED
}
