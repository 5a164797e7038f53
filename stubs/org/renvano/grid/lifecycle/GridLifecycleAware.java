// Stand-in for the grid kernel's interface of objects started and stopped with their owner.
package org.renvano.grid.lifecycle;

import org.renvano.grid.GridException;

public interface GridLifecycleAware {
    void start() throws GridException;

    void stop() throws GridException;
}
