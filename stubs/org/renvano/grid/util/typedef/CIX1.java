// Stand-in for the grid kernel's one-argument closure that may throw.
package org.renvano.grid.util.typedef;

import org.renvano.grid.GridException;

public interface CIX1<T> {
    void applyx(T t) throws GridException;
}
