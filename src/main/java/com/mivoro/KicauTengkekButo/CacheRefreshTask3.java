/*
 * Walks the activity's playlist on a background thread and brings each track's entry in the cache
 * service in line with the caching preferences and the audio service's playback state. Every
 * change sets a flag, which doInBackground returns as a Boolean. onPostExecute then refreshes the
 * list adapter on the UI thread, but only when that flag is true. No constructor sets the activity
 * field, so it must be assigned before the task runs, because doInBackground dereferences it at
 * once.
 */
package com.mivoro.KicauTengkekButo;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheRefreshTask3 extends AsyncTask {
   Audio113347 activity;

   /**
    * With an audio service present, a cached entry is uncached unless caching is on and the track
    * is kept. A QUEUED entry may start a download. A PLAYING or STREAMING entry that is not the
    * current track becomes STOPPED. The current track then takes its status from the service. The
    * loop stops early once the task is cancelled.
    */
   protected final Object doInBackground(Object[] params) {
      boolean changed;
      if(this.activity.playlist != null && this.activity.audioCacheService != null) {
         boolean cachingEnabled = AudioPrefs.isCacheEnabled();
         boolean autoDownloadEnabled = AudioPrefs.isAutoDownloadEnabled();
         if(this.activity.audioService != null) {
            boolean samePlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
            // When the service holds another playlist, AudioItem.empty() stands in for the current
            // item, and the current-track checks below also require samePlaylist.
            AudioItem currentItem = samePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
            int count = this.activity.playlist.size();
            changed = false;
            for(int i = 0; i < count && !this.isCancelled(); i++) {
               AudioItem item = this.activity.playlist.getItem(i);
               if(item != null) {
                  String key = item.getUri();
                  boolean isCurrent = item.isSame(currentItem);
                  if(this.activity.audioCacheService.contains(key)) {
                     CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(key);
                     // drop cached copies unless caching is on and the track is kept
                     if(cacheItem.isCached() && !(cachingEnabled && Audio113347.isCached(this.activity, key))) {
                        this.activity.audioCacheService.setCached(key, false);
                        changed = true;
                     }

                     CacheState state = cacheItem.getState();
                     // A QUEUED entry is downloaded only when auto-download is on, the item is
                     // downloadable and no local copy exists yet. QUEUED entries never reach the
                     // STOPPED branch.
                     if(autoDownloadEnabled && state == CacheState.QUEUED) {
                        if(item.isDownloadable() && !item.getLocalCopy().exists()) {
                           this.activity.audioCacheService.download(item.getUri(), false, false);
                        }
                     } else if((state == CacheState.PLAYING || state == CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                        this.activity.audioCacheService.setStatus(key, CacheState.STOPPED);
                        changed = true;
                     }
                  }

                  // Runs even when the key has no cache entry. If the service is neither playing
                  // nor paused, the status and the changed flag stay as they are.
                  if(samePlaylist && isCurrent) {
                     if(this.activity.audioService.isPlaying()) {
                        if(this.activity.audioService.isStreaming()) {
                           this.activity.audioCacheService.setStatus(key, CacheState.STREAMING);
                           changed = true;
                        } else {
                           this.activity.audioCacheService.setStatus(key, CacheState.PLAYING);
                           changed = true;
                        }
                     } else if(this.activity.audioService.isPaused()) {
                        this.activity.audioCacheService.setStatus(key, CacheState.PAUSED);
                        changed = true;
                     }
                  }
               }
            }
         } else {
            // Without an audio service, only the cached flag is reconciled; statuses and downloads
            // are left alone.
            int count = this.activity.playlist.size();
            changed = false;
            for(int i = 0; i < count && !this.isCancelled(); i++) {
               AudioItem item = this.activity.playlist.getItem(i);
               if(item != null) {
                  String key = item.getUri();
                  if(this.activity.audioCacheService.contains(key) && this.activity.audioCacheService.getCacheItem(key).isCached() && !(cachingEnabled && Audio113347.isCached(this.activity, key))) {
                     this.activity.audioCacheService.setCached(key, false);
                     changed = true;
                  }
               }
            }
         }
      } else {
         // With no playlist or no cache service there is nothing to reconcile, so false is
         // returned and the adapter is not refreshed.
         if(this.activity.playlist != null) {
            AudioCacheService cacheService = this.activity.audioCacheService;
         }

         changed = false;
      }

      return new Boolean(changed);
   }

   protected final void onCancelled() {
   }

   protected final void onPostExecute(Object result) {
      Boolean changed = (Boolean)result;
      // A cancelled run's result is dropped. The adapter is notified only if some entry changed
      // and the activity still has an adapter.
      if(!this.isCancelled() && changed.booleanValue()) {
         BaseAdapter adapter = (BaseAdapter)this.activity.getListAdapter();
         if(adapter != null) {
            adapter.notifyDataSetChanged();
         }
      }

   }
}
