package com.mivoro.KicauTengkekButo;

/**
 * Order in which a playlist plays its tracks.
 */
public enum PlaylistMode
{
	/**
	 * Stored by name in playlist files, so renaming breaks saved playlists.
	 */
	SEQUENTIAL,
	SHUFFLE
}
