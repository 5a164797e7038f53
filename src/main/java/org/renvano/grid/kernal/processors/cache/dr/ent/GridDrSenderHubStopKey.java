package org.renvano.grid.kernal.processors.cache.dr.ent;

import java.io.Serializable;
import java.util.UUID;

/**
 * DR system cache key of a sender hub's stop record.
 *
 * @param nodeId Sender hub node ID.
 */
public record GridDrSenderHubStopKey(UUID nodeId) implements Serializable {
}
