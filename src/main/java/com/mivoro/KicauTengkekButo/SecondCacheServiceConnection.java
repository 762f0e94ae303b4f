/*
 * Binds the activity to the cache service: on connect it stores the service, sets serviceFlag and
 * asks it to load "Audio113347_cache.dat"; on disconnect it clears the flag and the playlist
 * loader.
 */
package com.mivoro.KicauTengkekButo;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class SecondCacheServiceConnection implements ServiceConnection {
	final Audio113347 activity;

	SecondCacheServiceConnection(final Audio113347 value) {
		activity = value;
	}

	@Override
	public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
		// Both fields are set before requestLoad, so the activity already holds the service when
		// the load is requested.
		activity.audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).getService();
		activity.serviceFlag = true;
		activity.audioCacheService.requestLoad("Audio113347_cache.dat");
	}

	@Override
	public final void onServiceDisconnected(ComponentName componentName) {
		// Clearing the flag before clearPlaylistLoader lets that call see the service as gone.
		activity.serviceFlag = false;
		Audio113347.clearPlaylistLoader(activity);
	}
}
