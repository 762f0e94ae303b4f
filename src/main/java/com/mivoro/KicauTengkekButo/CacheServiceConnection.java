/*
 * Binds the player to the cache service. On connect, the binder's service is stored, the bound
 * flag is set and the saved queue file is requested. On disconnect, the flag is cleared and the
 * player's cache state is released.
 */
package com.mivoro.KicauTengkekButo;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection implements ServiceConnection {

	private final Audio113340 player;

	CacheServiceConnection(Audio113340 player) {
		this.player = player;
	}

	@Override
	public void onServiceConnected(ComponentName className, IBinder service) {
		// Retrieve the service instance
		player.audioCacheService = (AudioCacheService) ((ServiceBinder<?>) service).getService();
		player.cacheServiceBound = true;

		// Load the saved cache queue
		player.audioCacheService.requestLoad("Audio113340_cache.dat");

	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		player.cacheServiceBound = false;

		// Disassociate the cache service
		Audio113340.releaseCacheState(player);

	}

}
