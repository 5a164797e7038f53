package org.renvano.grid.kernal.processors.dr.ent;

import java.io.Serializable;
import java.util.Collection;

/**
 * Node attribute of a sender hub: the caches it serves.
 *
 * @param cacheNames Masked names of the caches the sender hub serves.
 */
public record GridDrSenderHubAttributes(Collection<String> cacheNames) implements Serializable {
}
