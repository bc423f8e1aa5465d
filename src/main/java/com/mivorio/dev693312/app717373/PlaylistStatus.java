/*
 * Steps of loading, expanding and saving a playlist, each with its success, error or cancelled
 * outcome, plus UNKNOWN.
 */
package com.mivorio.dev693312.app717373;

/**
 * What the playlist manager last did, kept in its preferences by name.
 */
enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
