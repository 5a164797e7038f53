// Stand-in for the grid kernel's discovery event.
package org.renvano.grid.events;

import org.renvano.grid.GridNode;

public class GridDiscoveryEvent implements GridEvent {
    private final int type;

    private final GridNode node;

    private final long topVer;

    public GridDiscoveryEvent(int type, GridNode node, long topVer) {
        this.type = type;
        this.node = node;
        this.topVer = topVer;
    }

    @Override public int type() {
        return type;
    }

    public GridNode eventNode() {
        return node;
    }

    public long topologyVersion() {
        return topVer;
    }
}
