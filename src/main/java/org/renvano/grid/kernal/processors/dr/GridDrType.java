package org.renvano.grid.kernal.processors.dr;

/**
 * Kind of cache update handed to data center replication.
 */
public enum GridDrType {
    /** Update of an entry that the local node holds as primary. */
    DR_PRIMARY,

    /** Update of an entry that the local node holds as backup. */
    DR_BACKUP
}
