package com.mivoro.KicauTengkekButo;

/**
 * Why a playlist moves to its next track: the user asked (MANUAL), or the last one ended
 * (AUTOMATIC), which is when the repeat mode applies.
 */
public enum AdvanceMode
{
	/**
	 * The next button passes MANUAL when the service is on another playlist.
	 */
	MANUAL,
	AUTOMATIC
}
