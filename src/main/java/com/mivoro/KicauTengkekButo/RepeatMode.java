package com.mivoro.KicauTengkekButo;

/**
 * What plays after a track ends: nothing past the last track, the same track, or the list again.
 */
public enum RepeatMode
{
	/**
	 * Stored by name in playlist files, so renaming breaks saved playlists.
	 */
	OFF,
	ONE_TRACK,
	ALL_TRACKS
}
