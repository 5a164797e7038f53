package org.renvano.grid.kernal.processors.dr.ent;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.renvano.grid.GridException;
import org.renvano.grid.cache.GridCache;
import org.renvano.grid.dr.hub.sender.GridDrSenderHubConfiguration;
import org.renvano.grid.kernal.GridKernalContext;
import org.renvano.grid.kernal.processors.cache.dr.ent.GridDrSenderHubStopInfo;
import org.renvano.grid.kernal.processors.cache.dr.ent.GridDrSenderHubStopKey;
import org.renvano.grid.kernal.processors.dr.GridDrUtils;
import org.renvano.grid.kernal.processors.dr.messages.external.GridDrExternalBatchRequest;
import org.renvano.grid.kernal.processors.dr.messages.external.GridDrExternalBatchResponse;
import org.renvano.grid.kernal.processors.dr.messages.external.GridDrExternalHandshakeRequest;
import org.renvano.grid.kernal.processors.dr.messages.external.GridDrExternalHandshakeResponse;
import org.renvano.grid.lang.GridBiTuple;
import org.renvano.grid.logger.GridLogger;
import org.renvano.grid.thread.GridThreadFactory;
import org.renvano.grid.util.typedef.P2;
import org.renvano.grid.util.typedef.internal.CU;
import org.renvano.grid.util.typedef.internal.U;
import org.jetbrains.annotations.Nullable;

/**
 * Data center sender hub: forwards data nodes' batches to the receiver hubs of remote data centers.
 */
class GridDrSenderHub {
    /** Connect and read timeout of receiver hub connections. */
    private static final int TIMEOUT = 30_000;

    /** Kernal context. */
    private final GridKernalContext ctx;

    /** Configuration. */
    private final GridDrSenderHubConfiguration cfg;

    /** Logger. */
    private final GridLogger log;

    /** Receiver hub connections by data center ID. */
    private final Map<Byte, Connection> conns = new HashMap<>();

    /** Batch listener. */
    private final P2<UUID, Object> lsnr = new P2<UUID, Object>() {
        @Override public boolean apply(UUID nodeId, Object msg) {
            onBatch(nodeId, (GridBiTuple<Collection<Byte>, GridDrExternalBatchRequest<?, ?>>)msg);

            return true;
        }
    };

    /** Forwarding executor. */
    private ExecutorService exec;

    /** @param ctx Kernal context. */
    GridDrSenderHub(GridKernalContext ctx) {
        this.ctx = ctx;

        cfg = ctx.config().getDrSenderHubConfiguration();

        log = ctx.log(GridDrSenderHub.class);
    }

    /** Sets the sender hub node attribute and starts listening to data nodes. */
    void start() {
        Collection<String> cacheNames = new ArrayList<>();

        for (String cacheName : cfg.getCacheNames())
            cacheNames.add(CU.mask(cacheName));

        ctx.localNode().attribute("org.renvano.replication.snd.hub", new GridDrSenderHubAttributes(cacheNames));

        for (Map.Entry<Byte, InetSocketAddress> e : cfg.getReceiverHubAddresses().entrySet())
            conns.put(e.getKey(), new Connection(e.getValue()));

        exec = Executors.newSingleThreadExecutor(new GridThreadFactory(ctx.gridName(), "dr-snd-hub"));

        ctx.io().addMessageListener(GridDrUtils.TOPIC_SND_HUB, lsnr);
    }

    /** Stops listening, the executor and the connections. */
    void stop() {
        ctx.io().removeMessageListener(GridDrUtils.TOPIC_SND_HUB, lsnr);

        exec.shutdownNow();

        for (Connection conn : conns.values())
            conn.close();
    }

    /** Forwards a batch to its target data centers and answers the data node once all answered. */
    private void onBatch(final UUID nodeId, GridBiTuple<Collection<Byte>, GridDrExternalBatchRequest<?, ?>> msg) {
        final Collection<Byte> ids = msg.get1() != null ? msg.get1() : conns.keySet();
        final GridDrExternalBatchRequest<?, ?> req = msg.get2();

        exec.execute(new Runnable() {
            @Override public void run() {
                String err = null;

                for (Byte id : ids) {
                    Connection conn = conns.get(id);

                    String err0 = conn != null ? conn.send(req) : "No receiver hub address for data center: " + id;

                    if (err == null)
                        err = err0;
                }

                try {
                    ctx.io().send(nodeId, GridDrUtils.TOPIC_SND_HUB + ':' + CU.mask(req.cacheName()),
                        new GridDrExternalBatchResponse(req.requestId(), err));
                }
                catch (GridException e) {
                    U.warn(log, "Failed to answer DR batch [nodeId=" + nodeId + ", reqId=" + req.requestId() + ']', e);
                }
            }
        });
    }

    /** Writes the stop record with the handshake error into the DR system cache of each served cache. */
    private void onHandshakeRefused(String errMsg) {
        for (String cacheName : cfg.getCacheNames()) {
            GridCache<Object, Object> sysCache = ctx.cache().cache(CU.cacheNameForDrSystemCache(cacheName));

            try {
                if (sysCache != null)
                    sysCache.putx(new GridDrSenderHubStopKey(ctx.localNodeId()),
                        new GridDrSenderHubStopInfo(new GridException(errMsg)));
            }
            catch (GridException e) {
                U.error(log, "Failed to write DR sender hub stop record [cache=" + cacheName + ']', e);
            }
        }
    }

    /** Connection to the receiver hub of one data center, opened on demand. */
    private class Connection {
        /** Receiver hub address. */
        private final InetSocketAddress addr;

        /** Socket, {@code null} when closed. */
        private volatile Socket sock;

        /** @param addr Receiver hub address. */
        private Connection(InetSocketAddress addr) {
            this.addr = addr;
        }

        /** Sends a batch and waits for its answer; a lost connection that was open before is opened again once. */
        @Nullable synchronized String send(GridDrExternalBatchRequest<?, ?> req) {
            for (boolean retry = sock != null; ; retry = false) {
                Socket s = sock;

                try {
                    if (s == null) {
                        sock = s = new Socket();

                        s.connect(addr, TIMEOUT);

                        s.setSoTimeout(TIMEOUT);

                        String err = ((GridDrExternalHandshakeResponse)request(s, new GridDrExternalHandshakeRequest(
                            ctx.config().getDataCenterId(), GridDrUtils.PROTO_VER,
                            ctx.config().getMarshaller().getClass().getName(), true))).errorMessage();

                        if (err != null) {
                            close();

                            onHandshakeRefused(err);

                            return err;
                        }
                    }

                    return ((GridDrExternalBatchResponse)request(s, req)).errorMessage();
                }
                catch (IOException | GridException e) {
                    close();

                    if (!retry || exec.isShutdown())
                        return "Failed to send DR batch to receiver hub [addr=" + addr + ", err=" + e + ']';
                }
            }
        }

        /** Writes a message in the receiver hub's framing and reads the answer. */
        private Object request(Socket s, Object msg) throws IOException, GridException {
            byte[] bytes = GridDrUtils.marshal(msg);

            s.getOutputStream().write(ByteBuffer.allocate(4 + bytes.length).order(ByteOrder.nativeOrder())
                .putInt(bytes.length).put(bytes).array());

            DataInputStream in = new DataInputStream(s.getInputStream());

            in.readFully(bytes = new byte[4]);

            in.readFully(bytes = new byte[ByteBuffer.wrap(bytes).order(ByteOrder.nativeOrder()).getInt()]);

            return GridDrUtils.unmarshal(bytes);
        }

        /** Closes the socket. */
        private void close() {
            Socket s = sock;

            sock = null;

            try {
                if (s != null)
                    s.close();
            }
            catch (IOException ignored) {
                // No-op.
            }
        }
    }
}
