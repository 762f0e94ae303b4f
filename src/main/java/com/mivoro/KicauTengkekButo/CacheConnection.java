/*
 * Receives the cache service binding for Audio113338: connecting stores the service, marks it
 * bound and asks it to load the activity's cache file; disconnecting clears the bound flag and
 * trackInfoLoader.
 */
package com.mivoro.KicauTengkekButo;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheConnection
	implements ServiceConnection
{

	final Audio113338 audio;

	CacheConnection(Audio113338 boombox)
	{
		audio = boombox;
	}

	@Override
	public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
	{
		// The casts throw unless the binder is a ServiceBinder holding an AudioCacheService.
		audio.cacheService = (AudioCacheService)((ServiceBinder)ibinder).getService();
		audio.cacheServiceBound = true;
		audio.cacheService.requestLoad("Audio113338_cache.dat");
	}

	@Override
	public final void onServiceDisconnected(ComponentName componentname)
	{
		audio.cacheServiceBound = false;
		audio.trackInfoLoader = null;
	}
}
