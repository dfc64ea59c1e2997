/*
 * Stored by name, so renaming or removing a constant leaves an earlier stored value unmatched by
 * valueOf.
 */
package com.car.insurance.music.kenny.g;

/**
 * State of a playlist manager's last job. Stored by name in the manager's preferences under
 * "STATUS"; UNKNOWN means nothing has been stored yet.
 */
public enum PlaylistStatus {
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
