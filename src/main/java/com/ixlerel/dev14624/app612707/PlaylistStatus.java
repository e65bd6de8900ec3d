/*
 * Covers three phases: load, expand and save. Each has an in-progress, a done and an error state,
 * and all but saving have a cancelled state; loading ends in FRESH, STALE or NOT_FOUND.
 */
package com.ixlerel.dev14624.app612707;

/**
 * What a playlist manager is doing or last did. Stored by name in the managers' preferences and
 * sent by name in their broadcasts, so the names must not change.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    /** Loaded from a saved file within its maximum age. */
    FRESH,
    /** The saved file is older than the maximum age. */
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
