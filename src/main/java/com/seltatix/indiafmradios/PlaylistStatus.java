/*
 * Lists the outcomes of a manager's three jobs: loading ends FRESH, STALE, NOT_FOUND, or in a
 * loading error or cancel, and expanding and saving have outcomes of their own.
 */
package com.seltatix.indiafmradios;

/**
 * The state of a playlist manager's last job. Managers store name() in their preferences and
 * read it back with valueOf(), so the constant names are part of what is stored.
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
