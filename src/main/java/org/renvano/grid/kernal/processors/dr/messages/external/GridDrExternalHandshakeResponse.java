package org.renvano.grid.kernal.processors.dr.messages.external;

import java.io.Serializable;

import org.jetbrains.annotations.Nullable;

/**
 * Receiver hub's answer to a handshake.
 *
 * @param errorMessage Error message, {@code null} when the handshake succeeded.
 */
public record GridDrExternalHandshakeResponse(@Nullable String errorMessage) implements Serializable {
}
