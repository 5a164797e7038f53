package org.renvano.grid.kernal.processors.cache.dr.ent;

import java.io.Serializable;
import java.util.UUID;

/**
 * DR system cache key of a state transfer.
 *
 * @param id State transfer ID.
 */
public record GridDrStateTransferKey(UUID id) implements Serializable {
}
