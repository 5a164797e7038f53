package org.renvano.grid.dr.cache.sender;

import org.renvano.grid.dr.hub.sender.GridDrSenderHubLoadBalancingMode;

/**
 * Replication configuration of a cache on the sending side.
 */
public class GridDrSenderCacheConfiguration {
    /** Entry filter. */
    private GridDrSenderCacheEntryFilter<?, ?> entryFilter;

    /** Sender hub load balancing mode. */
    private GridDrSenderHubLoadBalancingMode sndHubLoadBalancingMode = GridDrSenderHubLoadBalancingMode.DR_ROUND_ROBIN;

    /** @return Entry filter, {@code null} to replicate every update. */
    public GridDrSenderCacheEntryFilter<?, ?> getEntryFilter() {
        return entryFilter;
    }

    /** @param entryFilter Entry filter, {@code null} to replicate every update. */
    public void setEntryFilter(GridDrSenderCacheEntryFilter<?, ?> entryFilter) {
        this.entryFilter = entryFilter;
    }

    /** @return Sender hub load balancing mode. */
    public GridDrSenderHubLoadBalancingMode getSenderHubLoadBalancingMode() {
        return sndHubLoadBalancingMode;
    }

    /** @param sndHubLoadBalancingMode Sender hub load balancing mode. */
    public void setSenderHubLoadBalancingMode(GridDrSenderHubLoadBalancingMode sndHubLoadBalancingMode) {
        this.sndHubLoadBalancingMode = sndHubLoadBalancingMode;
    }
}
