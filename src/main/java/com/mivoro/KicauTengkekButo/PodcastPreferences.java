package com.mivoro.KicauTengkekButo;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's playback preferences: how remote tracks are played, streamed by default.
 */
final class PodcastPreferences
{
	private PodcastPreferences()
	{
	}

	static PlayerType getPlayerType(Context context)
	{
		// Stored as the PlayerType name; when unset, STREAM.
		return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
				.getString("PLAYER_TYPE", PlayerType.STREAM.name()));
	}
}
