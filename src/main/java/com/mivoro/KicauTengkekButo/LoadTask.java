package com.mivoro.KicauTengkekButo;

/**
 * A background load that fills the track-info dialog (MetadataTask, FileInfoTask,
 * CachedTrackLoader); the screen keeps the running one so it can cancel it. AsyncTask already
 * provides the one method.
 */
interface LoadTask
{

	/**
	 * True interrupts the running load. False is returned when the load already finished or was
	 * cancelled.
	 */
	boolean cancel(boolean mayInterruptIfRunning);
}
