// Stand-in for the grid kernel's NIO server: a blocking TCP server of frames (4-byte length, then the payload);
// builder() gives the server itself to configure, build() binds it.
package org.renvano.grid.util.nio;

import java.io.IOException;
import java.net.*;
import java.nio.ByteOrder;
import java.util.Set;
import java.util.concurrent.*;
import org.renvano.grid.GridException;
import org.renvano.grid.logger.GridLogger;
import org.renvano.grid.thread.GridThreadFactory;

public class GridNioServer<T> {
    private final Set<GridNioSession> sessions = ConcurrentHashMap.newKeySet();

    private InetAddress addr;

    private int port;

    GridNioServerListener<byte[]> lsnr;

    private ExecutorService exec;

    private GridLogger log;

    private String gridName;

    ByteOrder order = ByteOrder.BIG_ENDIAN;

    private boolean tcpNoDelay;

    private long idleTimeout;

    private long writeTimeout;

    private ServerSocket srvSock;

    private Thread acceptor;

    private Thread timer;

    public static <T> GridNioServer<T> builder() {
        return new GridNioServer<>();
    }

    public GridNioServer<T> address(InetAddress addr) {
        this.addr = addr;
        return this;
    }

    public GridNioServer<T> port(int port) {
        this.port = port;
        return this;
    }

    @SuppressWarnings("unchecked")
    public GridNioServer<T> listener(GridNioServerListener<?> lsnr) {
        this.lsnr = (GridNioServerListener<byte[]>)lsnr;
        return this;
    }

    public GridNioServer<T> filters(GridNioFilter... filters) {
        for (GridNioFilter f : filters)
            if (f instanceof GridNioAsyncNotifyFilter)
                exec = ((GridNioAsyncNotifyFilter)f).executor();

        return this;
    }

    public GridNioServer<T> logger(GridLogger log) {
        this.log = log;
        return this;
    }

    public GridNioServer<T> selectorCount(int selectorCnt) {
        return this;
    }

    public GridNioServer<T> sendQueueLimit(int sndQueueLimit) {
        return this;
    }

    public GridNioServer<T> gridName(String gridName) {
        this.gridName = gridName;
        return this;
    }

    public GridNioServer<T> byteOrder(ByteOrder order) {
        this.order = order;
        return this;
    }

    public GridNioServer<T> tcpNoDelay(boolean tcpNoDelay) {
        this.tcpNoDelay = tcpNoDelay;
        return this;
    }

    public GridNioServer<T> directBuffer(boolean directBuf) {
        return this;
    }

    public GridNioServer<T> idleTimeout(long idleTimeout) {
        this.idleTimeout = idleTimeout;
        return this;
    }

    public GridNioServer<T> writeTimeout(long writeTimeout) {
        this.writeTimeout = writeTimeout;
        return this;
    }

    public GridNioServer<T> build() throws GridException {
        try {
            srvSock = new ServerSocket(port, 0, addr);
        }
        catch (IOException e) {
            throw new GridException("Failed to bind NIO server [addr=" + addr + ", port=" + port + ']', e);
        }

        return this;
    }

    public void start() {
        GridThreadFactory thrFactory = new GridThreadFactory(gridName, "nio-server");

        acceptor = thrFactory.newThread(() -> {
            while (!srvSock.isClosed()) {
                try {
                    Socket sock = srvSock.accept();

                    sock.setTcpNoDelay(tcpNoDelay);

                    GridNioSession ses = new GridNioSession(this, sock);

                    sessions.add(ses);

                    notify(() -> lsnr.onConnected(ses));

                    thrFactory.newThread(ses::readLoop).start();
                }
                catch (IOException e) {
                    if (!srvSock.isClosed())
                        log.error("Failed to accept NIO connection.", e);
                }
            }
        });

        timer = thrFactory.newThread(this::timeoutLoop);

        acceptor.start();
        timer.start();
    }

    public void stop() {
        try {
            srvSock.close();
        }
        catch (IOException ignored) {
            // No-op.
        }

        join(acceptor);

        for (GridNioSession ses : sessions)
            ses.close();

        join(timer);
    }

    void onClosed(GridNioSession ses) {
        sessions.remove(ses);
    }

    void notify(Runnable r) {
        try {
            exec.execute(r);
        }
        catch (RejectedExecutionException ignored) {
            // Executor is stopped.
        }
    }

    private void timeoutLoop() {
        long idle = idleTimeout > 0 ? idleTimeout : Long.MAX_VALUE;
        long wr = writeTimeout > 0 ? writeTimeout : Long.MAX_VALUE;
        long tick = Math.max(10, Math.min(200, Math.min(idle, wr) / 4));

        try {
            while (!srvSock.isClosed()) {
                Thread.sleep(tick);

                long now = System.currentTimeMillis();

                for (GridNioSession ses : sessions) {
                    long wrStart = ses.writeStart;
                    boolean wrTimedOut = wrStart > 0 && now - wrStart > wr;

                    if (!ses.timedOut && (wrTimedOut || wrStart == 0 && !ses.paused && now - ses.lastIo > idle)) {
                        ses.timedOut = true;

                        if (wrTimedOut)
                            lsnr.onSessionWriteTimeout(ses);
                        else
                            lsnr.onSessionIdleTimeout(ses);
                    }
                }
            }
        }
        catch (InterruptedException ignored) {
            // Stopped.
        }
    }

    private static void join(Thread t) {
        t.interrupt();

        try {
            t.join();
        }
        catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
    }
}
