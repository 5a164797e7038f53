package org.renvano.grid.kernal.processors.dr.messages.external;

import java.io.Serializable;

/**
 * Ping from a sender hub; the receiver hub answers with the ping response bytes.
 */
public record GridDrExternalPingRequest() implements Serializable {
}
