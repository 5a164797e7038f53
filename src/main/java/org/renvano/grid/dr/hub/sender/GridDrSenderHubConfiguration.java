package org.renvano.grid.dr.hub.sender;

import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.Map;

/**
 * Sender hub configuration: the caches it serves and the receiver hub of each remote data center.
 */
public class GridDrSenderHubConfiguration {
    /** Names of the caches the sender hub serves. */
    private String[] cacheNames = {};

    /** Receiver hub address of each remote data center ID. */
    private Map<Byte, InetSocketAddress> rcvHubAddrs = Collections.emptyMap();

    /** @return Names of the caches the sender hub serves. */
    public String[] getCacheNames() {
        return cacheNames;
    }

    /** @param cacheNames Names of the caches the sender hub serves. */
    public void setCacheNames(String... cacheNames) {
        this.cacheNames = cacheNames;
    }

    /** @return Receiver hub address of each remote data center ID. */
    public Map<Byte, InetSocketAddress> getReceiverHubAddresses() {
        return rcvHubAddrs;
    }

    /** @param rcvHubAddrs Receiver hub address of each remote data center ID. */
    public void setReceiverHubAddresses(Map<Byte, InetSocketAddress> rcvHubAddrs) {
        this.rcvHubAddrs = rcvHubAddrs;
    }
}
