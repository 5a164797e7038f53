// Stand-in for the grid kernel's NIO session metadata key counter.
package org.renvano.grid.util.nio;

import java.util.concurrent.atomic.AtomicInteger;

public final class GridNioSessionMetaKey {
    private static final AtomicInteger CNT = new AtomicInteger();

    private GridNioSessionMetaKey() {
    }

    public static int nextUniqueKey() {
        return CNT.getAndIncrement();
    }
}
