package org.renvano.grid.kernal.processors.dr.messages.external;

import java.io.Serializable;

import org.jetbrains.annotations.Nullable;

/**
 * Answer to a batch request.
 *
 * @param requestId Request ID.
 * @param errorMessage Error message, {@code null} when the batch was loaded.
 */
public record GridDrExternalBatchResponse(long requestId, @Nullable String errorMessage) implements Serializable {
}
