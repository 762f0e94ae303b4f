/*
 * Binds Audio113339 to its cache service: connecting stores the service, sets audioReady and
 * requests a load of the activity's cache file; disconnecting clears audioReady and calls
 * clearBackgroundTask.
 */
package com.mivoro.KicauTengkekButo;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheConnectionV2
	implements ServiceConnection
{

	final Audio113339 audio;

	CacheConnectionV2(Audio113339 boombox)
	{
		audio = boombox;
	}

	@Override
	public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
	{
		// The casts throw unless the binder is a ServiceBinder holding an AudioCacheService.
		audio.audioCacheService = (AudioCacheService)((ServiceBinder)ibinder).getService();
		audio.audioReady = true;
		audio.audioCacheService.requestLoad("Audio113339_cache.dat");
	}

	@Override
	public final void onServiceDisconnected(ComponentName componentname)
	{
		audio.audioReady = false;
		Audio113339.clearBackgroundTask(audio);
	}
}
