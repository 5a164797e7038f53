package org.renvano.grid.dr.cache.sender;

import java.util.Collection;
import java.util.UUID;

/**
 * Running state transfer.
 *
 * @param id State transfer ID.
 * @param dataCenterIds Target data center IDs.
 */
public record GridDrStateTransferDescriptor(UUID id, Collection<Byte> dataCenterIds) {
}
