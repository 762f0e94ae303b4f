package com.mivoro.KicauTengkekButo;

/**
 * Status of a playlist manager's last operation, kept in its preferences under STATUS.
 */
public enum PlaylistStatus
{
	/**
	 * Grouped by operation: loading, expanding, then saving.
	 */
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
