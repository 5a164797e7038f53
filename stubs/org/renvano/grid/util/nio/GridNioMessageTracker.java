// Stand-in for the grid kernel's NIO message tracker: pauses a session's reads at the limit of unprocessed messages.
package org.renvano.grid.util.nio;

public class GridNioMessageTracker implements Runnable {
    private final GridNioSession ses;

    private final int limit;

    private int cnt;

    public GridNioMessageTracker(GridNioSession ses, int limit) {
        this.ses = ses;
        this.limit = limit;
    }

    public synchronized void onMessageReceived() {
        if (++cnt == limit)
            ses.pauseReads(true);
    }

    @Override public synchronized void run() {
        if (cnt-- == limit)
            ses.pauseReads(false);
    }
}
