// Stand-in for the grid kernel's transaction concurrency modes.
package org.renvano.grid.cache;

public enum GridCacheTxConcurrency {
    PESSIMISTIC
}
