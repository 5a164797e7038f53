// Stand-in for the grid kernel's local event listener.
package org.renvano.grid.kernal.managers.eventstorage;

import org.renvano.grid.events.GridEvent;

public interface GridLocalEventListener {
    void onEvent(GridEvent evt);
}
