// Stand-in for the grid kernel's exception on a node that has left the topology.
package org.renvano.grid;

public class GridTopologyException extends GridException {
    public GridTopologyException(String msg) {
        super(msg);
    }
}
