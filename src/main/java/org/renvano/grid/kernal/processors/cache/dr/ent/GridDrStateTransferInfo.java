package org.renvano.grid.kernal.processors.cache.dr.ent;

import java.io.Serializable;
import java.util.Collection;

/**
 * DR system cache record of a state transfer.
 *
 * @param dataCenterIds Target data center IDs.
 */
public record GridDrStateTransferInfo(Collection<Byte> dataCenterIds) implements Serializable {
}
