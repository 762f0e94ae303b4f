/*
 * Handles the connection to the cache service. Connecting stores the service, sets playbackReady
 * and asks the service to load the named cache file. Disconnecting clears playbackReady and calls
 * clearTrackInfoTask.
 */
package com.mivoro.KicauTengkekButo;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection4 implements ServiceConnection {
	final Audio113345 audio;
	
	CacheServiceConnection4(Audio113345 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void onServiceConnected(ComponentName className,
		IBinder service) {
		// Get the cache service instance from the binder
		audio.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
		audio.playbackReady = true;
		audio.audioCacheService.requestLoad("Audio113345_cache.dat");
		
	}
	
	@Override
	public final void onServiceDisconnected(ComponentName name) {
		audio.playbackReady = false;
		
		Audio113345.clearTrackInfoTask(audio);
	}
}
