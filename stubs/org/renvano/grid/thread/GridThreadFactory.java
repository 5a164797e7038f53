// Stand-in for the grid kernel's thread factory.
package org.renvano.grid.thread;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class GridThreadFactory implements ThreadFactory {
    private final String name;

    private final AtomicInteger cnt = new AtomicInteger();

    public GridThreadFactory(String gridName, String threadName) {
        name = threadName + "-#%d%%" + gridName + "%%";
    }

    @Override public Thread newThread(Runnable r) {
        Thread t = new Thread(r, String.format(name, cnt.incrementAndGet()));

        t.setDaemon(true);

        return t;
    }
}
