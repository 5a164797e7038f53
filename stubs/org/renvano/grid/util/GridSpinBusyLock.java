// Stand-in for the grid kernel's busy lock: enterBusy fails once block() was called.
package org.renvano.grid.util;

import java.util.concurrent.locks.ReentrantReadWriteLock;

public class GridSpinBusyLock {
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    public boolean enterBusy() {
        return lock.readLock().tryLock();
    }

    public void leaveBusy() {
        lock.readLock().unlock();
    }

    public void block() {
        lock.writeLock().lock();
    }
}
