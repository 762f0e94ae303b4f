package com.mivoro.KicauTengkekButo;

/**
 * Receives, on the main thread, the tags that MetadataTask or FileInfoTask read from a track.
 */
interface InfoCallback
{

	/**
	 * FileInfoTask never passes null; an unreadable file gives MediaMetadata.empty().
	 */
	void onInfoLoaded(MediaMetadata mediametadata);
}
