package com.mivorio.dev706653.app1030015;

/**
 * The step a playlist manager is at, or how its last request ended. The managers save it in
 * their preferences by name() and read it back with valueOf, so the names must not change.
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
