/*
 * Tracks the host's cache service binding: on connect it stores the service, marks a load as
 * pending and asks the service to load a fixed cache file; on disconnect it clears that mark and
 * the host's playlistCache.
 */
package com.mivoro.KicauTengkekButo;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Handle cache service connection.
 *
 */
final class CacheServiceConnection3 implements ServiceConnection
{
	final Audio113344 host;
	
	CacheServiceConnection3(Audio113344 host)
	{
		this.host = host;
	}
	
	@Override
	public final void onServiceConnected(ComponentName name, IBinder service)
	{
		host.cacheService = (AudioCacheService) ( (ServiceBinder) service ).getService();
		host.hasPendingLoad = true;
		
		host.cacheService.requestLoad( "Audio113344_cache.dat" );
		
	}
	
	@Override
	public final void onServiceDisconnected(ComponentName name)
	{
		host.hasPendingLoad = false;
		
		host.playlistCache = null;
		
	}
}
