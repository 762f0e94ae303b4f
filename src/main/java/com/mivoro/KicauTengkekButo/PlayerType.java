package com.mivoro.KicauTengkekButo;

/**
 * Kind of a track, as named in a playlist's track types array: a file bundled under the
 * playlist's asset folder, a file on the device, a remote file that can be downloaded, or a live
 * stream.
 */
public enum PlayerType
{
	/**
	 * Matched by valueOf after upper-casing, so names must equal the upper-cased resource strings.
	 */
	ASSET,
	FILE,
	URL,
	STREAM;

	public boolean isLiveStream()
	{
		return this == STREAM;
	}
}
