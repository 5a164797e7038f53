package org.renvano.grid.dr.hub.receiver;

/**
 * Receiver hub configuration: its TCP server and the data loaders that load received batches.
 */
public class GridDrReceiverHubConfiguration {
    /** Local inbound host, {@code null} for the node's local host. */
    private String locInboundHost;

    /** Local inbound port. */
    private int locInboundPort = 49000;

    /** Selector count. */
    private final int selectorCnt = 1;

    /** Worker threads. */
    private final int workerThreads = Runtime.getRuntime().availableProcessors();

    /** Unprocessed messages of a session at which its reads pause, 0 for no limit. */
    private final int msgQueueLimit = 256;

    /** TCP no delay flag. */
    private final boolean tcpNodelay = true;

    /** Direct buffer flag. */
    private final boolean directBuf = true;

    /** Idle timeout of a session in milliseconds. */
    private long idleTimeout = 60_000L;

    /** Write timeout of a session in milliseconds. */
    private long writeTimeout = 60_000L;

    /** Data loader flush frequency in milliseconds. */
    private final long flushFreq = 2000L;

    /** Data loader per node buffer size. */
    private final int perNodeBufSize = 1024;

    /** Data loader per node parallel load operations. */
    private final int perNodeParallelLoadOps = 16;

    /** @return Local inbound host. */
    public String getLocalInboundHost() {
        return locInboundHost;
    }

    /** @param locInboundHost Local inbound host. */
    public void setLocalInboundHost(String locInboundHost) {
        this.locInboundHost = locInboundHost;
    }

    /** @return Local inbound port. */
    public int getLocalInboundPort() {
        return locInboundPort;
    }

    /** @param locInboundPort Local inbound port. */
    public void setLocalInboundPort(int locInboundPort) {
        this.locInboundPort = locInboundPort;
    }

    /** @return Selector count. */
    public int getSelectorCount() {
        return selectorCnt;
    }

    /** @return Worker threads. */
    public int getWorkerThreads() {
        return workerThreads;
    }

    /** @return Message queue limit. */
    public int getMessageQueueLimit() {
        return msgQueueLimit;
    }

    /** @return TCP no delay flag. */
    public boolean isTcpNodelay() {
        return tcpNodelay;
    }

    /** @return Direct buffer flag. */
    public boolean isDirectBuffer() {
        return directBuf;
    }

    /** @return Idle timeout. */
    public long getIdleTimeout() {
        return idleTimeout;
    }

    /** @param idleTimeout Idle timeout. */
    public void setIdleTimeout(long idleTimeout) {
        this.idleTimeout = idleTimeout;
    }

    /** @return Write timeout. */
    public long getWriteTimeout() {
        return writeTimeout;
    }

    /** @param writeTimeout Write timeout. */
    public void setWriteTimeout(long writeTimeout) {
        this.writeTimeout = writeTimeout;
    }

    /** @return Flush frequency. */
    public long getFlushFrequency() {
        return flushFreq;
    }

    /** @return Per node buffer size. */
    public int getPerNodeBufferSize() {
        return perNodeBufSize;
    }

    /** @return Per node parallel load operations. */
    public int getPerNodeParallelLoadOperations() {
        return perNodeParallelLoadOps;
    }
}
