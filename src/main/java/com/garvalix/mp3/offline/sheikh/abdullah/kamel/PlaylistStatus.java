package com.garvalix.mp3.offline.sheikh.abdullah.kamel;

/**
 * State of a playlist manager. Kept by name() in the manager's preferences under "STATUS" and sent
 * as the manager's STATUS extra.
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
