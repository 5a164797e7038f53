// Stand-in for the grid kernel's already completed future.
package org.renvano.grid.util.future;

import org.renvano.grid.kernal.GridKernalContext;

public class GridFinishedFuture<R> extends GridFutureAdapter<R> {
    public GridFinishedFuture(GridKernalContext ctx) {
        onDone();
    }

    public GridFinishedFuture(GridKernalContext ctx, Throwable err) {
        onDone(err);
    }
}
