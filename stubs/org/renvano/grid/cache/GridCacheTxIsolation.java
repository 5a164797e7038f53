// Stand-in for the grid kernel's transaction isolation levels.
package org.renvano.grid.cache;

public enum GridCacheTxIsolation {
    REPEATABLE_READ
}
