/*
 * Names the steps a playlist manager goes through: loading the saved file, expanding feeds and
 * saving, each with its outcome.
 */
package com.mivorio.dev842139.app982151;

/**
 * Status of a page's playlist manager, stored by name in its preferences so that pages can read
 * it back with readStatus.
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
