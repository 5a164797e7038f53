/*
 * Integration tests run data center replication between in-process nodes: data center 1 holds data
 * nodes and sender hubs, and data center 2 holds a receiver hub on a free loopback port. Every
 * node goes through start(), which derives the data center ID and hub configuration from its hub
 * argument and pushes the node onto a deque that stopAll walks from newest to oldest. Receiver hub
 * tests speak its socket protocol directly with length-prefixed frames. Sender hub tests post
 * batches on the messaging topic from an extra node and await the answer on the topic joined to
 * the cache name. The shared configuration fields are changed before the nodes that read them
 * start.
 */
package org.renvano.grid.kernal.processors.cache.dr.ent;

import java.io.*;
import java.net.*;
import java.nio.*;
import java.util.*;
import java.util.concurrent.*;
import javax.management.*;
import org.junit.*;
import org.renvano.grid.*;
import org.renvano.grid.cache.*;
import org.renvano.grid.dr.cache.sender.*;
import org.renvano.grid.dr.hub.receiver.*;
import org.renvano.grid.dr.hub.sender.*;
import org.renvano.grid.kernal.*;
import org.renvano.grid.kernal.processors.dr.*;
import org.renvano.grid.kernal.processors.dr.ent.*;
import org.renvano.grid.kernal.processors.dr.messages.external.*;
import org.renvano.grid.marshaller.*;
import org.renvano.grid.util.typedef.*;
import org.renvano.grid.util.typedef.internal.*;

import static org.junit.Assert.*;
import static org.renvano.grid.dr.cache.sender.GridDrPauseReason.*;
import static org.renvano.grid.kernal.processors.dr.GridDrUtils.*;

/** DR jobs: data center 1 sends, 2 receives. */
public class GridDrSelfTest {
    /** Accepted handshake. */
    private static final Object HS = hs(PROTO_VER, GridJdkMarshaller.class.getName());

    /** MBean server. */
    private static final MBeanServer MBS = new GridConfiguration().getMBeanServer();

    /** Started nodes. */
    private final Deque<GridKernal> nodes = new ArrayDeque<>();

    /** Receiver hub. */
    private final GridDrReceiverHubConfiguration rcv = new GridDrReceiverHubConfiguration();

    /** Data nodes' DR. */
    private final GridDrSenderCacheConfiguration snd = new GridDrSenderCacheConfiguration();

    /** Data, receiver and system caches. */
    private final GridCacheConfiguration dataC = new GridCacheConfiguration(), rcvC = new GridCacheConfiguration(),
        sys = new GridCacheConfiguration();

    /** Port. */
    private int port;

    /** Other receiver marshaller. */
    private boolean otherMarsh;

    /** Port and caches. */
    @Before public void setUp() throws Exception {
        // Binding port 0 lets the OS pick a free port, which is closed again before the receiver
        // hub binds it.
        try (var s = new ServerSocket(0)) {
            rcv.setLocalInboundPort(port = s.getLocalPort());
        }

        // The data cache and the receiver cache share the name "c", so a batch built for "c" on
        // one side loads into "c" on the other.
        rcv.setLocalInboundHost("127.0.0.1");
        dataC.setName("c");
        dataC.setDrSenderConfiguration(snd);
        rcvC.setName("c");
        sys.setName(CU.cacheNameForDrSystemCache("c"));
        sys.setCacheMode(GridCacheMode.REPLICATED);
    }

    /** Stops the nodes. */
    @After public void stopAll() {
        nodes.forEach(k -> k.stop(true));
    }

    /** Starts a node with that hub. */
    private GridKernal start(Object hub, GridCacheConfiguration... ccfgs) throws Exception {
        var cfg = new GridConfiguration();

        // Identity against rcv decides the role: the receiver configuration gets data center 2,
        // while null or a sender hub configuration gets 1; a null hub passes the cast and leaves
        // both hubs unset.
        cfg.setDataCenterId((byte)(hub == rcv ? 2 : 1));
        cfg.setDrReceiverHubConfiguration(hub == rcv ? rcv : null);
        cfg.setDrSenderHubConfiguration(hub == rcv ? null : (GridDrSenderHubConfiguration)hub);
        cfg.setCacheConfiguration(ccfgs);

        // The anonymous subclass has a class name other than GridJdkMarshaller's, and the
        // refused-handshake tests expect the receiver to reject the marshaller name the sender hub
        // sends.
        if (hub == rcv && otherMarsh)
            cfg.setMarshaller(new GridJdkMarshaller() {});

        nodes.push(GridKernal.start(cfg));
        return nodes.peek();
    }

    /** New data node's cache. */
    private <K, V> GridCache<K, V> dataNode() throws Exception {
        // A data node carries the DR-enabled data cache plus the system cache, and no hub.
        return start(null, dataC, sys).cache("c");
    }

    /** DR manager. */
    private static <K, V> GridEntCacheDrManager<K, V> dr(GridCache<K, V> c) {
        return (GridEntCacheDrManager<K, V>)c.context().dr();
    }

    /** Sender hub. */
    private GridKernal sndHub() throws Exception {
        var h = new GridDrSenderHubConfiguration();
        // The null name is the default cache, which sndStart expects to appear masked as
        // "<default>".
        h.setCacheNames("c", null);
        h.setReceiverHubAddresses(Map.of((byte)2, new InetSocketAddress("127.0.0.1", port)));
        return start(h, sys);
    }

    /** Silent sender hub. */
    private GridKernal silentHub() throws Exception {
        // The node only advertises the sender hub attribute; no sender hub is started on it, so
        // batches sent to it stay unanswered, which counts and stateTransfer depend on.
        start(null).context().localNode().attribute("org.renvano.replication.snd.hub",
            new GridDrSenderHubAttributes(List.of("c")));
        return nodes.peek();
    }

    /** New receiver hub's cache. */
    private <K, V> GridCache<K, V> rcvNode() throws Exception {
        return start(rcv, rcvC).cache("c");
    }

    /** Batch of keys and values. */
    private static GridDrExternalBatchRequest<?, ?> batch(String cache, Object... kv) throws Exception {
        var l = new ArrayList<GridDrRawEntry<?, ?>>();

        // kv alternates keys and values, so ("c", 1, "a", 2, null) gives a put of 1 and a removal
        // of 2; each key is also marshaled for the receiving side.
        for (int i = 0; i < kv.length; i += 2)
            l.add(new GridDrRawEntry<>(kv[i], marshal(kv[i]), kv[i + 1]));

        // Request ID is always 1, which rcvBatch compares against the response; the entry count is
        // the number of pairs.
        return new GridDrExternalBatchRequest<>(1, cache, l.size(), marshal(l));
    }

    /** Handshake. */
    private static GridDrExternalHandshakeRequest hs(String ver, String marsh) {
        return new GridDrExternalHandshakeRequest((byte)1, ver, marsh, true);
    }

    /** Writes a frame. */
    private static void write(Socket s, Object msg) throws Exception {
        var b = marshal(msg);
        // Same framing as the sender hub's connection: a 4-byte length in native byte order, then
        // the marshaled message.
        s.getOutputStream().write(ByteBuffer.allocate(4 + b.length).order(ByteOrder.nativeOrder()).putInt(b.length)
            .put(b).array());
    }

    /** Answer to the last message. */
    private byte[] talk(Object... msgs) throws Exception {
        // Each call opens a new connection, so a batch needs a handshake in front of it within the
        // same call; only the last answer is returned.
        try (var s = new Socket("127.0.0.1", port)) {
            var in = s.getInputStream();
            byte[] b = null;

            // A receiver that never answers fails the read after 10 s instead of hanging the test.
            s.setSoTimeout(10_000);

            for (var m : msgs) {
                write(s, m);
                b = in.readNBytes(ByteBuffer.wrap(in.readNBytes(4)).order(ByteOrder.nativeOrder()).getInt());
            }

            return b;
        }
    }

    /** Its error. */
    private String err(Object... msgs) throws Exception {
        var r = unmarshal(talk(msgs));
        // Reflection serves both handshake and batch responses, since both are records with an
        // errorMessage accessor.
        return (String)r.getClass().getMethod("errorMessage").invoke(r);
    }

    /** Hub's error for a batch. */
    private String send(GridKernal hub, GridDrExternalBatchRequest<?, ?> req) throws Exception {
        var q = new LinkedBlockingQueue<>();
        // An extra plain node stands in for the data node; its reply topic uses the unmasked name,
        // which matches the hub's masked one for "c" as sndStart shows.
        var io = start(null).context().io();

        io.addMessageListener(TOPIC_SND_HUB + ':' + req.cacheName(), (id, m) -> q.add(m));
        // A null target collection makes the hub forward to every data center it has an address
        // for.
        io.send(hub.context().localNodeId(), TOPIC_SND_HUB, F.t(null, req));

        return ((GridDrExternalBatchResponse)q.poll(20, TimeUnit.SECONDS)).errorMessage();
    }

    /** Waits up to 10 s. */
    private static void waitFor(Callable<Boolean> c) throws Exception {
        // Polls every 20 ms and fails the assertion once 10 s have passed without the condition
        // holding.
        for (long end = System.currentTimeMillis() + 10_000; !c.call(); Thread.sleep(20))
            assertTrue(System.currentTimeMillis() < end);
    }

    /** Receiver hub start. */
    @Test public void rcvStart() throws Exception {
        var n = new ObjectName("org.renvano:*");

        // Holding the port while the receiver starts makes its first bind fail; after the socket
        // closes, a retry must bind, so the later connect succeeds.
        try (var s = new ServerSocket(port, 0, InetAddress.getLoopbackAddress())) {
            rcvNode();
        }

        assertEquals(1, MBS.queryNames(n, null).size());
        Thread.sleep(5000); // Binder retries every 3 s.
        new Socket("127.0.0.1", port).close();
        // Stopping the only node must both unregister the receiver hub MBean and close the
        // listening port.
        nodes.getLast().stop(false);
        assertTrue(MBS.queryNames(n, null).isEmpty());
        assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", port));
    }

    /** Handshake. */
    @Test public void rcvHandshake() throws Exception {
        rcvNode();
        assertNull(err(HS));
        // Protocol version "0" and marshaller "x" must each be refused with a message naming the
        // mismatch.
        assertTrue(err(hs("0", GridJdkMarshaller.class.getName())).contains("protocol"));
        assertTrue(err(hs(PROTO_VER, "x")).contains("marshaller"));
    }

    /** Batch. */
    @Test public void rcvBatch() throws Exception {
        var c = rcvNode();

        // Key 2 exists beforehand so the null value in the batch proves a removal; after both bad
        // batches, the undecodable one and the one for unknown cache "x", only key 1 may remain.
        c.putx(2, "x");
        assertEquals(new GridDrExternalBatchResponse(1, null), unmarshal(talk(HS, batch("c", 1, "a", 2, null))));
        assertNotNull(err(HS, new GridDrExternalBatchRequest<>(1, "c", 1, new byte[] {1})));
        assertNotNull(err(HS, batch("x", 3, "d")));
        assertEquals(Set.of(1), c.keySet());
        assertEquals("a", c.get(1));
    }

    /** Ping. */
    @Test public void rcvPing() throws Exception {
        rcvNode();
        assertArrayEquals(PING_RESP_BYTES, talk(new GridDrExternalPingRequest()));
    }

    /** Timeouts. */
    @Test(timeout = 30_000) public void rcvTimeouts() throws Exception {
        // The client floods handshakes with 1000-character versions and never reads the answers,
        // so the receiver's replies back up; the test expects the 300 ms write timeout to drop
        // that connection, making a write throw, and the silent socket to be closed after 3 s
        // idle, so its read returns -1.
        rcv.setIdleTimeout(3000);
        rcv.setWriteTimeout(300);
        rcvNode();

        try (var idle = new Socket("127.0.0.1", port); var s = new Socket("127.0.0.1", port)) {
            assertThrows(SocketException.class, () -> {
                while (true)
                    write(s, hs("x".repeat(1000), ""));
            });
            assertEquals(-1, idle.getInputStream().read());
        }
    }

    /** MBean. */
    @Test public void rcvMBean() throws Exception {
        rcvNode();
        err(HS, batch("c", 1, "a"));

        var n = MBS.queryNames(new ObjectName("org.renvano:*"), null).iterator().next();
        var m = (String)MBS.invoke(n, "metricsFormatted", null, null);

        assertEquals(port, MBS.getAttribute(n, "LocalInboundPort"));
        // One batch went through, so the metrics must show one received and one acknowledged
        // batch.
        assertTrue(m.contains("batchesReceived=1") && m.contains("batchesAcked=1"));
    }

    /** printMemoryStats. */
    @Test public void rcvPrintMemoryStats() throws Exception {
        var out = new ByteArrayOutputStream();
        var old = System.out;

        rcvNode();
        err(HS, batch("c", 1, "a"));
        // System.out is swapped only around printMemoryStats so that just its output is captured,
        // then restored.
        System.setOut(new PrintStream(out));
        nodes.getLast().drProcessor().printMemoryStats();
        System.setOut(old);
        assertTrue(out.toString().matches("(?s).*dataLoadersSize: 1\\R.*pendingMessagesCount: \\d.*"));
    }

    /** Sender hub start. */
    @Test public void sndStart() throws Exception {
        assertEquals(List.of("c", "<default>"), List.copyOf(sndHub().context().localNode()
            .<GridDrSenderHubAttributes>attribute("org.renvano.replication.snd.hub").cacheNames()));
    }

    /** Forward. */
    @Test public void sndForward() throws Exception {
        var c = rcvNode();
        var hub = sndHub();

        // The receiver has no cache "x", so its error must come back through the sender hub to the
        // requesting node.
        assertNull(send(hub, batch("c", 1, "a", 2, "b")));
        assertEquals(List.of("a", "b"), List.of(c.get(1), c.get(2)));
        assertNotNull(send(hub, batch("x", 1, "a")));
    }

    /** Reconnect. */
    @Test public void sndReconnect() throws Exception {
        rcvNode();

        var hub = sndHub();

        assertNull(send(hub, batch("c", 1, "a")));
        // Stopping the receiver breaks the hub's open socket; on the second batch Connection.send
        // sees a socket that was open, so it reconnects and handshakes once more, and the batch
        // succeeds.
        nodes.getLast().stop(false);
        rcvNode();
        assertNull(send(hub, batch("c", 2, "b")));
    }

    /** Refused handshake. */
    @Test public void sndRefusedHandshake() throws Exception {
        otherMarsh = true;
        rcvNode();
        // The handshake error text is returned by Connection.send and passed on as the batch
        // error.
        assertTrue(send(sndHub(), batch("c", 1, "a")).contains("marshaller"));
    }

    /** Replicate. */
    @Test public void replicate() throws Exception {
        var rc = rcvNode();

        sndHub();
        // The filter is set before the data node starts and drops key 0: keys 0..2 are put, 3 is
        // put while paused, 2 is removed after resume and 4 is added, so the receiver must end
        // with exactly {1, 4}.
        snd.setEntryFilter(e -> !e.getKey().equals(0));

        var c = dataNode();

        for (int k = 0; k < 3; k++)
            c.putx(k, "a");

        waitFor(() -> rc.get(2) != null);
        dr(c).pause();
        c.putx(3, "a");
        dr(c).resume();
        c.remove(2);
        c.putx(4, "a");
        waitFor(() -> rc.keySet().equals(Set.of(1, 4)));
    }

    /** Start. */
    @Test public void start() throws Exception {
        // A data node without the DR system cache must fail to start; with it but no sender hubs,
        // replication starts paused.
        assertTrue(assertThrows(GridException.class, () -> start(null, dataC)).getMessage().contains("system"));
        assertEquals(NO_SND_HUBS, dr(dataNode()).drPauseState().reason());
    }

    /** Pause and resume. */
    @Test public void pauseResume() throws Exception {
        var hub = sndHub();
        var d1 = dr(dataNode());
        var d2 = dr(dataNode());

        // A pause on one data node must reach the other, a resume from the other must clear both,
        // and losing the only hub pauses both again and makes resume fail.
        d1.pause();
        assertEquals(USER_REQUEST, d1.drPauseState().reason());
        waitFor(() -> d2.drPauseState().reason() == USER_REQUEST);
        d2.resume();
        waitFor(() -> d1.drPauseState().reason() == null);
        hub.stop(false);
        waitFor(() -> d1.drPauseState().reason() == NO_SND_HUBS);
        assertTrue(assertThrows(GridException.class, d1::resume).getMessage().contains("no sender hubs"));
    }

    /** Hub membership. */
    @Test public void hubMembership() throws Exception {
        var rc = rcvNode();
        var c = dataNode();
        var hub = sndHub();
        var sc = c.context().kernalContext().cache().cache(sys.getName());
        var gone = UUID.randomUUID();

        waitFor(() -> dr(c).senderHubsCount() == 1);
        // The data node started before any hub, so it is paused until resumed here.
        dr(c).resume();
        c.putx(1, "a");
        waitFor(() -> rc.get(1) != null);
        // Records keyed by a node ID that never joined must be removed once hub membership
        // changes, leaving only the pause record.
        sc.putx(new GridDrSenderHubStopKey(gone), new GridDrSenderHubStopInfo(null));
        sc.putx(new GridDrStateTransferResultKey(gone),
            new GridDrStateTransferResultInfo(List.of(gone), List.of(), null));
        hub.stop(true);
        waitFor(() -> dr(c).drPauseState().reason() == NO_SND_HUBS && sc.keySet().equals(Set.of(DR_GLOBAL_SYNC)));
    }

    /** nextHub. */
    @Test public void nextHub() throws Exception {
        var hubs = List.of(silentHub().context().localNodeId(), silentHub().context().localNodeId());
        var picked = new HashSet<UUID>();
        var dr = dr(dataNode());

        // Two calls without exclusions must return each hub once; excluding the first must give
        // the second, and excluding both must give null.
        assertEquals(Set.copyOf(hubs), Set.of(dr.nextHub(null).id(), dr.nextHub(null).id()));
        assertEquals(hubs.get(1), dr.nextHub(hubs.subList(0, 1)).id());
        // The mode changes on the shared configuration after the node started; 60 random picks are
        // expected to cover both hubs.
        snd.setSenderHubLoadBalancingMode(GridDrSenderHubLoadBalancingMode.DR_RANDOM);

        for (int i = 0; i < 60; i++)
            picked.add(dr.nextHub(null).id());

        assertEquals(Set.copyOf(hubs), picked);
        assertNull(dr.nextHub(hubs));
    }

    /** Failed batches. */
    @Test public void failedBatch() throws Exception {
        // No receiver hub is listening on the port, so forwarding fails and the data node must
        // pause with BATCH_FAILED.
        sndHub();
        sndHub();

        var c = dataNode();

        c.putx(1, "a");
        waitFor(() -> dr(c).drPauseState().reason() == BATCH_FAILED);
    }

    /** Hub stop record. */
    @Test public void hubStopRecord() throws Exception {
        // The refused handshake makes the sender hub write its stop record, which must drop it
        // from the data node's hubs and surface the marshaller error.
        otherMarsh = true;
        rcvNode();
        sndHub();

        var c = dataNode();

        c.putx(1, "a");
        waitFor(() -> dr(c).senderHubsCount() == 0 &&
            String.valueOf(dr(c).drPauseState().error()).contains("marshaller"));
    }

    /** State transfer. */
    @Test public void stateTransfer() throws Exception {
        var rc = rcvNode();
        var ids = List.of((byte)2);
        var silent = silentHub();
        var c = dataNode();

        // A transfer is refused while paused; key 1 is put during the pause, so it can reach the
        // receiver only through the transfer.
        dr(c).pause();
        assertThrows(GridException.class, () -> dr(c).stateTransfer(ids).get());
        c.putx(1, "a");
        dr(c).resume();

        var fut = dr(c).stateTransfer(ids);

        assertEquals(1, dr(c).listStateTransfers().size());
        // The transfer can finish only after a working hub joins and the silent hub, which never
        // answers, leaves.
        sndHub();
        silent.stop(true);
        fut.get();
        assertEquals("a", rc.get(1));

        var noDr = new GridEntCacheDrManager<Object, Object>();

        // A manager started on the receiver's cache, which has no DR sender configuration, must
        // refuse a transfer.
        noDr.start(rc.context());
        assertThrows(GridException.class, () -> noDr.stateTransfer(ids).get());
    }

    /** Topology. */
    @Test public void topology() throws Exception {
        var rc = rcvNode();

        sndHub();

        var c = dataNode();
        var tx = c.txStart(null, null);
        // The open transaction must keep beforeExchange blocked until it commits; 300 ms without
        // completion is taken as blocked.
        var exch = ForkJoinPool.commonPool().submit(() -> { dr(c).beforeExchange(99, false); return null; });

        Thread.sleep(300);
        assertFalse(exch.isDone());
        tx.commit();
        exch.get();

        for (int k = 0; k < 2; k++)
            dr(c).replicate(new GridDrRawEntry<>(k, marshal(k), "b"), GridDrType.DR_BACKUP);

        // Evicting partition 1 must leave one of the two backup entries queued, and the later
        // exchange must deliver key 0.
        dr(c).partitionEvicted(c.context().partition(1));
        assertEquals(1, dr(c).backupQueueSize());
        dr(c).beforeExchange(99, true);
        waitFor(() -> rc.get(0) != null);
    }

    /** Counts. */
    @Test public void counts() throws Exception {
        var silent = silentHub();
        var c = dataNode();
        var dr = dr(c);

        c.putx(1, "a");
        // The silent hub never answers, so the batch waits for acknowledgement; after the hub
        // leaves it must return to waiting for a send.
        waitFor(() -> dr.batchWaitingAcknowledgeCount() == 1 && dr.senderHubsCount() == 1);
        assertEquals(0, dr.queuedKeysCount());
        dr.replicate(new GridDrRawEntry<>(2, marshal(2), "b"), GridDrType.DR_BACKUP);
        assertEquals(1, dr.backupQueueSize());
        silent.stop(true);
        waitFor(() -> dr.batchWaitingSendCount() == 1 && dr.batchWaitingAcknowledgeCount() == 0);
        assertEquals(0, dr.senderHubsCount());
    }
}
