package org.renvano.grid.dr.hub.receiver;

/**
 * Receiver hub MBean: its configuration and metrics.
 */
public interface GridDrReceiverHubMBean {
    /** @return Formatted in and out metrics. */
    public String metricsFormatted();

    /** @return Local inbound host. */
    public String getLocalInboundHost();

    /** @return Local inbound port. */
    public int getLocalInboundPort();

    /** @return Selector count. */
    public int getSelectorCount();

    /** @return Worker threads. */
    public int getWorkerThreads();

    /** @return Message queue limit. */
    public int getMessageQueueLimit();

    /** @return TCP no delay flag. */
    public boolean isTcpNodelay();

    /** @return Direct buffer flag. */
    public boolean isDirectBuffer();

    /** @return Idle timeout. */
    public long getIdleTimeout();

    /** @return Write timeout. */
    public long getWriteTimeout();

    /** @return Data loader flush frequency. */
    public long getFlushFrequency();

    /** @return Data loader per node buffer size. */
    public int getPerNodeBufferSize();

    /** @return Data loader per node parallel load operations. */
    public int getPerNodeParallelLoadOperations();
}
