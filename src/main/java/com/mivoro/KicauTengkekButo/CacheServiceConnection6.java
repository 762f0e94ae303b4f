/*
 * Tracks the cache service binding for the activity. On connect it stores the service, marks the
 * activity initialized and asks the service to load its saved state from a named file. On
 * disconnect it clears initialized and drops cacheTask.
 */
package com.mivoro.KicauTengkekButo;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection6 implements ServiceConnection {
   final Audio113348 activity;

   CacheServiceConnection6(Audio113348 activity) {
      this.activity = activity;
   }

   public final void onServiceConnected(ComponentName name, IBinder binder) {
      this.activity.audioCacheService = (AudioCacheService)((ServiceBinder)binder).getService();
      this.activity.initialized = true;
      this.activity.audioCacheService.requestLoad("Audio113348_cache.dat");
   }

   public final void onServiceDisconnected(ComponentName name) {
      this.activity.initialized = false;
      this.activity.cacheTask = null;
   }
}
