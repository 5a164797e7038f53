// Stand-in for the grid kernel's base of cache managers: the lifecycle calls run the *0 callbacks.
package org.renvano.grid.kernal.processors.cache;

import org.renvano.grid.GridException;
import org.renvano.grid.logger.GridLogger;

public abstract class GridCacheManagerAdapter<K, V> {
    protected GridCacheContext<K, V> cctx;

    protected GridLogger log;

    public void start(GridCacheContext<K, V> cctx) throws GridException {
        this.cctx = cctx;

        log = cctx.kernalContext().log(getClass());

        start0();
    }

    public void onKernalStart() throws GridException {
        onKernalStart0();
    }

    public void onKernalStop(boolean cancel) {
        onKernalStop0(cancel);
    }

    public void stop(boolean cancel) {
        stop0(cancel);
    }

    protected void start0() throws GridException {
        // No-op.
    }

    protected void onKernalStart0() throws GridException {
        // No-op.
    }

    protected void onKernalStop0(boolean cancel) {
        // No-op.
    }

    protected void stop0(boolean cancel) {
        // No-op.
    }
}
