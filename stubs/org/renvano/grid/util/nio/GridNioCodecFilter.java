// Stand-in for the grid kernel's NIO codec filter (the server does the framing itself).
package org.renvano.grid.util.nio;

import org.renvano.grid.logger.GridLogger;

public class GridNioCodecFilter extends GridNioFilter {
    public GridNioCodecFilter(GridBufferedParser parser, GridLogger log, boolean directMode) {
    }
}
