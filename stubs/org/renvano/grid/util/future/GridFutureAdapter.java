// Stand-in for the grid kernel's future that its owner completes.
package org.renvano.grid.util.future;

import java.util.concurrent.*;
import org.renvano.grid.*;
import org.renvano.grid.kernal.GridKernalContext;
import org.renvano.grid.lang.GridInClosure;

public class GridFutureAdapter<R> implements GridFuture<R> {
    private final CompletableFuture<R> fut = new CompletableFuture<>();

    public GridFutureAdapter() {
        // No-op.
    }

    public GridFutureAdapter(GridKernalContext ctx) {
        // No-op.
    }

    @Override public R get() throws GridException {
        try {
            return fut.get();
        }
        catch (InterruptedException e) {
            Thread.currentThread().interrupt();

            throw new GridInterruptedException(e);
        }
        catch (ExecutionException e) {
            throw e.getCause() instanceof GridException ? (GridException)e.getCause() : new GridException(e.getCause());
        }
    }

    @Override public boolean isDone() {
        return fut.isDone();
    }

    @Override public void listenAsync(GridInClosure<? super GridFuture<R>> lsnr) {
        fut.whenComplete((r, e) -> lsnr.apply(this));
    }

    public boolean onDone() {
        return fut.complete(null);
    }

    public boolean onDone(R res) {
        return fut.complete(res);
    }

    public boolean onDone(Throwable err) {
        return fut.completeExceptionally(err);
    }
}
