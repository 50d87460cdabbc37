/*
 * Playlist manager status values for loading, expanding into entries and saving, each with its
 * in-progress, result, error and cancelled values.
 */
package com.alrebex.songandlyrics.bestapps;

/**
 * The status of a playlist manager, kept in its preferences and sent with its broadcasts.
 */
public enum LoadStatus {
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
