// Stand-in for the grid kernel's NIO session: one socket, read by its own thread, written under a lock.
package org.renvano.grid.util.nio;

import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class GridNioSession {
    private final GridNioServer<?> srv;

    private final Socket sock;

    private final InetSocketAddress rmtAddr;

    private final OutputStream out;

    private final Map<Integer, Object> meta = new ConcurrentHashMap<>();

    private final Object wrLock = new Object();

    private final AtomicBoolean closed = new AtomicBoolean();

    volatile boolean paused;

    volatile long lastIo = System.currentTimeMillis();

    volatile long writeStart;

    volatile boolean timedOut;

    GridNioSession(GridNioServer<?> srv, Socket sock) throws IOException {
        this.srv = srv;
        this.sock = sock;

        rmtAddr = (InetSocketAddress)sock.getRemoteSocketAddress();
        out = sock.getOutputStream();
    }

    public InetSocketAddress remoteAddress() {
        return rmtAddr;
    }

    @SuppressWarnings("unchecked")
    public <T> T meta(int key) {
        return (T)meta.get(key);
    }

    @SuppressWarnings("unchecked")
    public <T> T addMeta(int key, Object val) {
        return (T)meta.put(key, val);
    }

    public void send(byte[] msg) {
        ByteBuffer frame = ByteBuffer.allocate(4 + msg.length).order(srv.order).putInt(msg.length).put(msg);

        synchronized (wrLock) {
            writeStart = System.currentTimeMillis();

            try {
                out.write(frame.array());

                lastIo = System.currentTimeMillis();
            }
            catch (IOException e) {
                close();
            }
            finally {
                writeStart = 0;
            }
        }
    }

    public void close() {
        if (closed.compareAndSet(false, true)) {
            srv.onClosed(this);

            try {
                sock.close();
            }
            catch (IOException ignored) {
                // No-op.
            }

            pauseReads(false);
        }
    }

    synchronized void pauseReads(boolean pause) {
        paused = pause;

        notifyAll();
    }

    void readLoop() {
        Exception err = null;

        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(sock.getInputStream()));

            byte[] hdr = new byte[4];

            while (true) {
                in.readFully(hdr);

                int len = ByteBuffer.wrap(hdr).order(srv.order).getInt();

                if (len < 0)
                    throw new IOException("Invalid frame length: " + len);

                byte[] msg = new byte[len];

                in.readFully(msg);

                lastIo = System.currentTimeMillis();

                synchronized (this) {
                    while (paused && !closed.get())
                        wait();
                }

                if (closed.get())
                    break;

                srv.notify(() -> srv.lsnr.onMessage(this, msg));
            }
        }
        catch (EOFException ignored) {
            // Closed by peer.
        }
        catch (IOException | InterruptedException e) {
            if (!closed.get())
                err = e;
        }
        finally {
            close();

            Exception e0 = err;

            srv.notify(() -> srv.lsnr.onDisconnected(this, e0));
        }
    }
}
