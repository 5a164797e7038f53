package org.renvano.grid.kernal.processors.dr.messages.external;

import java.io.Serializable;

/**
 * Handshake a sender hub opens its connection to a receiver hub with.
 *
 * @param dataCenterId Data center ID of the sender hub.
 * @param protocolVersion Protocol version.
 * @param marshallerClassName Class name of the sender hub's marshaller.
 * @param awaitAcknowledge Whether the sender hub awaits batch acknowledgements.
 */
public record GridDrExternalHandshakeRequest(byte dataCenterId, String protocolVersion, String marshallerClassName,
    boolean awaitAcknowledge) implements Serializable {
}
