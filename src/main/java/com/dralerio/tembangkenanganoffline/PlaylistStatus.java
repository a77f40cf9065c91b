package com.dralerio.tembangkenanganoffline;

/**
 * Where a PlaylistManager stands; the names are stored in its shared preferences.
 */
public enum PlaylistStatus {
    /**
     * Stored by name, so renaming a constant means values saved under the old name no longer
     * match.
     */
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
