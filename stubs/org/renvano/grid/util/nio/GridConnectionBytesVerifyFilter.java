// Stand-in for the grid kernel's NIO filter that verifies a connection's first bytes.
package org.renvano.grid.util.nio;

import org.renvano.grid.logger.GridLogger;

public class GridConnectionBytesVerifyFilter extends GridNioFilter {
    private final GridLogger log;

    public GridConnectionBytesVerifyFilter(GridLogger log) {
        this.log = log;
    }
}
