package org.renvano.grid.dr.hub.sender;

/**
 * How a data node picks the sender hub for its next batch.
 */
public enum GridDrSenderHubLoadBalancingMode {
    /** A random sender hub. */
    DR_RANDOM,

    /** Sender hubs in turn. */
    DR_ROUND_ROBIN
}
