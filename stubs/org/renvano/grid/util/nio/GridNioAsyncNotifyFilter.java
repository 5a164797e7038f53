// Stand-in for the grid kernel's NIO filter that runs listener callbacks on an executor.
package org.renvano.grid.util.nio;

import java.util.concurrent.ExecutorService;
import org.renvano.grid.logger.GridLogger;

public class GridNioAsyncNotifyFilter extends GridNioFilter {
    private final ExecutorService exec;

    public GridNioAsyncNotifyFilter(String gridName, ExecutorService exec, GridLogger log) {
        this.exec = exec;
    }

    ExecutorService executor() {
        return exec;
    }
}
