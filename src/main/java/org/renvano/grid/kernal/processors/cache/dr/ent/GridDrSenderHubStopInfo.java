package org.renvano.grid.kernal.processors.cache.dr.ent;

import java.io.Serializable;

import org.renvano.grid.GridException;

/**
 * Stop record of a sender hub that can't serve.
 *
 * @param error Error that stopped it.
 */
public record GridDrSenderHubStopInfo(GridException error) implements Serializable {
}
