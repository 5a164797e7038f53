package org.renvano.grid.kernal.processors.cache.dr.ent;

import java.io.Serializable;
import java.util.Collection;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/**
 * DR system cache record of a state transfer's result.
 *
 * @param listeners Nodes waiting for the result.
 * @param pendingNodes Data nodes that have not sent their entries yet.
 * @param error Error message.
 */
public record GridDrStateTransferResultInfo(Collection<UUID> listeners, Collection<UUID> pendingNodes,
    @Nullable String error) implements Serializable {
}
