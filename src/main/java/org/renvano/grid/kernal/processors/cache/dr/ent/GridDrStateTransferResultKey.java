package org.renvano.grid.kernal.processors.cache.dr.ent;

import java.io.Serializable;
import java.util.UUID;

/**
 * DR system cache key of a state transfer's result.
 *
 * @param id State transfer ID.
 */
public record GridDrStateTransferResultKey(UUID id) implements Serializable {
}
