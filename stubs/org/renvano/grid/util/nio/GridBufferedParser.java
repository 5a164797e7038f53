// Stand-in for the grid kernel's length-prefixed frame parser (the server does the framing itself).
package org.renvano.grid.util.nio;

import java.nio.ByteOrder;

public class GridBufferedParser {
    private final boolean directBuf;

    private final ByteOrder order;

    public GridBufferedParser(boolean directBuf, ByteOrder order) {
        this.directBuf = directBuf;
        this.order = order;
    }
}
