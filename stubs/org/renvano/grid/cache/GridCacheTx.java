// Stand-in for the grid kernel's cache transaction.
package org.renvano.grid.cache;

import org.renvano.grid.GridException;

public interface GridCacheTx extends AutoCloseable {
    void commit() throws GridException;

    @Override void close() throws GridException;
}
