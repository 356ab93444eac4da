/*
 * Steps of loading, expanding and saving a playlist, with their outcomes; stored by name, so a
 * renamed constant no longer matches a stored value.
 */
package turtle.soca.onlinemusic.in;

/**
 * What Audio57081_PlaylistManager last did; kept in its preferences by name.
 */
enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
