/*
 * Stages of loading, expanding and saving a playlist, each with its success, error or cancelled
 * outcome, plus UNKNOWN.
 */
package com.valtevan.lullabies;

/**
 * What AudioplayerPlaylistManager last did with the current playlist; persisted by name.
 */
enum PlaylistStatus
{
    UNKNOWN,
    LOADING,
    FRESH,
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
