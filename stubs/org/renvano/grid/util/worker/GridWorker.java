// Stand-in for the grid kernel's cancellable runnable.
package org.renvano.grid.util.worker;

import org.renvano.grid.GridInterruptedException;
import org.renvano.grid.logger.GridLogger;

public abstract class GridWorker implements Runnable {
    private final String name;

    private final GridLogger log;

    private volatile boolean cancelled;

    private volatile Thread runner;

    private final java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);

    protected GridWorker(String gridName, String name, GridLogger log) {
        this.name = name + "-#" + gridName;
        this.log = log;
    }

    protected abstract void body() throws InterruptedException, GridInterruptedException;

    @Override public void run() {
        runner = Thread.currentThread();

        try {
            if (!cancelled)
                body();
        }
        catch (InterruptedException | GridInterruptedException ignore) {
            // Cancelled.
        }
        catch (Throwable e) {
            log.error("Runtime error in worker: " + name, e);
        }
        finally {
            done.countDown();
        }
    }

    public String name() {
        return name;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void cancel() {
        cancelled = true;

        Thread t = runner;

        if (t != null)
            t.interrupt();
    }

    public void join() throws InterruptedException {
        if (runner != null)
            done.await();
    }
}
