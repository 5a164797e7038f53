package org.renvano.grid.kernal.processors.cache.dr.ent;

import java.io.Serializable;
import java.util.UUID;

import org.renvano.grid.dr.cache.sender.GridDrPauseReason;
import org.jetbrains.annotations.Nullable;

/**
 * Pause record of a cache's replication, shared through the DR system cache.
 *
 * @param nodeId ID of the node that wrote the record.
 * @param reason Pause reason, {@code null} when resumed.
 * @param error Error message.
 */
public record GridDrPauseInfo(UUID nodeId, @Nullable GridDrPauseReason reason, @Nullable String error)
    implements Serializable {
}
