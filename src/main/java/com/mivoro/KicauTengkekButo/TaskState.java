package com.mivoro.KicauTengkekButo;

/**
 * Progress of a playlist manager's background step: reading or writing a playlist file, or
 * expanding a playlist.
 */
public enum TaskState
{
	/**
	 * A PlaylistFile starts here, before load or save runs.
	 */
	PENDING,
	RUNNING,
	FINISHED,
	FAILED,
	CANCELLED
}
