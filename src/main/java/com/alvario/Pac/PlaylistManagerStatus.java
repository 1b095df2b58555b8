/*
 * Status values covering UNKNOWN and the ongoing, finished, error and cancelled states of loading,
 * expanding and saving.
 */
package com.alvario.Pac;

/**
 * What Audio114841_PlaylistManager is doing, or how its last operation ended.
 */
public enum PlaylistManagerStatus
{
	UNKNOWN,
	LOADING,
	EXPANDING,
	SAVING,
	FRESH,
	STALE,
	NOT_FOUND,
	EXPANDED,
	SAVED,
	ERROR_LOADING,
	ERROR_EXPANDING,
	ERROR_SAVING,
	CANCELLED_LOADING,
	CANCELLED_EXPANDING
}
