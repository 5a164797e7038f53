// Stand-in for the grid kernel's worker thread.
package org.renvano.grid.thread;

import org.renvano.grid.util.worker.GridWorker;

public class GridThread extends Thread {
    public GridThread(GridWorker worker) {
        super(worker, worker.name());

        setDaemon(true);
    }
}
