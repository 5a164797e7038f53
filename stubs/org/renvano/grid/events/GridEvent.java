// Stand-in for the grid kernel's event.
package org.renvano.grid.events;

public interface GridEvent {
    int type();
}
