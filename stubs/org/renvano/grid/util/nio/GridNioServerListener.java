// Stand-in for the grid kernel's NIO server listener.
package org.renvano.grid.util.nio;

import org.jetbrains.annotations.Nullable;

public interface GridNioServerListener<T> {
    void onConnected(GridNioSession ses);

    void onDisconnected(GridNioSession ses, @Nullable Exception e);

    void onMessage(GridNioSession ses, T msg);

    void onSessionWriteTimeout(GridNioSession ses);

    void onSessionIdleTimeout(GridNioSession ses);
}
