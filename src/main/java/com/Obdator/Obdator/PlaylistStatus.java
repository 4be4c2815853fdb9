/*
 * Values for three steps, loading, expanding and saving, each with an in-progress value, outcome
 * values and, for loading and expanding, a cancelled one; UNKNOWN belongs to none of them.
 */
package com.Obdator.Obdator;

/**
 * The step a PlaylistManager is at, or how its last step ended. The managers store the name in
 * their preferences and send it as the STATUS extra of their broadcasts.
 */
public enum PlaylistStatus
{
	UNKNOWN,

	LOADING,
	/** Loaded from a file within the max age. */
	FRESH,
	/** The file is older than the max age, so it was not used. */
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
