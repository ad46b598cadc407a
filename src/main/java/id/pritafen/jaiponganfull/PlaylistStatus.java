/*
 * Names the stages of loading, expanding and saving: an in-progress value followed by done, error
 * or cancelled, with no cancelled value for saving.
 */
package id.pritafen.jaiponganfull;

/**
 * Status of a playlist manager's latest task, persisted by name in its shared preferences.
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
