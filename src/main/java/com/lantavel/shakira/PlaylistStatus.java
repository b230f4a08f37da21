package com.lantavel.shakira;

/**
 * The state of an album's playlist manager, kept in its preferences and read by the album screen.
 */
public enum PlaylistStatus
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
