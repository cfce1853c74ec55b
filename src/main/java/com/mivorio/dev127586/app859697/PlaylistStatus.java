/*
 * Lists the stages of a manager's load, expand and save work, each with its own success, error or
 * cancelled outcome.
 */
package com.mivorio.dev127586.app859697;

/**
 * Where a PlaylistManager stands with its playlist. The managers store name() in their shared
 * preferences and send it as the STATUS extra, so a renamed constant breaks stored values.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
