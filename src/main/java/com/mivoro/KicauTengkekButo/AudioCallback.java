package com.mivoro.KicauTengkekButo;

/**
 * Receives, on the main thread, what CachedTrackLoader found out about a live stream: its
 * statistics, or first an error (the stream's URI and a negative code) and then empty statistics.
 */
interface AudioCallback
{

	void onMetadata(StreamMetadata streammetadata);

	/**
	 * code is ERROR_BAD_PAGE or ERROR_CONNECTION. onMetadata follows with empty statistics.
	 */
	void onError(String uri, int code);
}
