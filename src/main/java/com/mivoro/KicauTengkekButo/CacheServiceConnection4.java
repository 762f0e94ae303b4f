package com.mivoro.KicauTengkekButo;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection4 implements ServiceConnection {
	final Audio113345 audio;
	
	CacheServiceConnection4(Audio113345 audio0) {
		audio = audio0;
	}
	
	@Override
	public final void onServiceConnected(ComponentName className,
		IBinder service0) {
		// Get the cache service instance from the binder
		audio.audioCacheService = (AudioCacheService) ((ServiceBinder) service0).getService();
		audio.playbackReady = true;
		audio.audioCacheService.requestLoad("Audio113345_cache.dat");
		
	}
	
	@Override
	public final void onServiceDisconnected(ComponentName arg0) {
		// The flag is cleared first so nothing uses the cache service after it is gone.
		audio.playbackReady = false;
		
		Audio113345.clearTrackInfoTask(audio);
	}
}
