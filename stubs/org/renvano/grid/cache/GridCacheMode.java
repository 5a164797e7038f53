// Stand-in for the grid kernel's cache modes: a REPLICATED cache is one instance shared by its cluster.
package org.renvano.grid.cache;

public enum GridCacheMode {
    PARTITIONED,

    REPLICATED
}
