// Stand-in for the grid kernel's exception on thread interruption.
package org.renvano.grid;

public class GridInterruptedException extends GridException {
    public GridInterruptedException(InterruptedException e) {
        super("Thread was interrupted.", e);
    }
}
