package org.renvano.grid.dr.cache.sender;

import org.jetbrains.annotations.Nullable;

/**
 * Pause state of a cache's replication.
 *
 * @param reason Pause reason, {@code null} when not paused.
 * @param error Error message.
 */
public record GridDrStatus(@Nullable GridDrPauseReason reason, @Nullable String error) {
    /** Not paused. */
    public static final GridDrStatus NOT_PAUSED = new GridDrStatus(null, null);
}
