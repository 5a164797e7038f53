// Stand-in for the grid kernel's event types.
package org.renvano.grid.events;

public interface GridEventType {
    int EVT_NODE_JOINED = 10;

    int EVT_NODE_LEFT = 11;

    int EVT_NODE_FAILED = 12;
}
