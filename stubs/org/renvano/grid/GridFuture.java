// Stand-in for the grid kernel's future.
package org.renvano.grid;

import org.renvano.grid.lang.GridInClosure;

public interface GridFuture<R> {
    R get() throws GridException;

    boolean isDone();

    void listenAsync(GridInClosure<? super GridFuture<R>> lsnr);
}
