/*
 * Binds the activity to the cache service: on connect it stores the service, sets
 * cacheServiceBound and asks it to load "Audio113346_cache.dat"; on disconnect it clears the flag
 * and the playlist loader.
 */
package com.mivoro.KicauTengkekButo;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection5 implements ServiceConnection {
	final Audio113346 activity;

	CacheServiceConnection5(final Audio113346 value) {
		activity = value;
	}

	@Override
	public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
		// Both fields are set before requestLoad, so the activity already holds the service when
		// the load is asked for.
		activity.audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).getService();
		activity.cacheServiceBound = true;
		activity.audioCacheService.requestLoad("Audio113346_cache.dat");
	}

	@Override
	public final void onServiceDisconnected(ComponentName componentName) {
		// Clearing the flag before clearPlaylistLoader lets that call see the service as gone.
		activity.cacheServiceBound = false;
		Audio113346.clearPlaylistLoader(activity);
	}
}
