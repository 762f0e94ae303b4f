/*
 * Reconciles the cache service's per-track entries for the activity's playlist on a background
 * thread. It uncaches entries the preferences no longer keep, starts auto-downloads for queued
 * tracks, and mirrors the audio service's play, stream or pause state onto the current track.
 * doInBackground reports whether anything changed, and onPostExecute uses that to decide whether
 * to refresh the list adapter. The activity field has no constructor and must be set before
 * execution, since doInBackground reads it immediately.
 */
package com.mivoro.KicauTengkekButo;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheRefreshWorker extends AsyncTask {
   Audio113348 activity;

   /**
    * The loops check isCancelled on each step, so a cancelled task stops part way through. Entries
    * already updated keep their new state.
    */
   protected final Object doInBackground(Object[] params) {
      boolean changed;
      if(this.activity.playlist != null && this.activity.audioCacheService != null) {
         boolean cachingEnabled = AudioPrefs.isCacheEnabled();
         boolean autoDownloadEnabled = AudioPrefs.isAutoDownloadEnabled();
         // With the audio service bound, both cache flags and statuses are updated. Without it,
         // only cache flags are updated.
         if(this.activity.audioService != null) {
            boolean samePlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
            // If the service is on another playlist, AudioItem.empty() is used, so no item here
            // matches it.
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
                     if(cacheItem.isCached() && !(cachingEnabled && this.activity.isCached(key))) {
                        this.activity.audioCacheService.setCached(key, false);
                        changed = true;
                     }

                     CacheState state = cacheItem.getState();
                     // Only QUEUED entries are considered for auto-download. They are downloaded
                     // when the item is downloadable and its local copy is absent.
                     if(autoDownloadEnabled && state == CacheState.QUEUED) {
                        if(item.isDownloadable() && !item.getLocalCopy().exists()) {
                           this.activity.audioCacheService.download(item.getUri(), false, false);
                        }
                     } else if((state == CacheState.PLAYING || state == CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                        this.activity.audioCacheService.setStatus(key, CacheState.STOPPED);
                        changed = true;
                     }
                  }

                  // This status update does not depend on contains(key). For the current track,
                  // playing maps to STREAMING or PLAYING by isStreaming, and paused maps to
                  // PAUSED.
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
            // Service not bound: statuses can't be judged, so only the cached flags are
            // reconciled.
            int count = this.activity.playlist.size();
            changed = false;
            for(int i = 0; i < count && !this.isCancelled(); i++) {
               AudioItem item = this.activity.playlist.getItem(i);
               if(item != null) {
                  String key = item.getUri();
                  if(this.activity.audioCacheService.contains(key) && this.activity.audioCacheService.getCacheItem(key).isCached() && !(cachingEnabled && this.activity.isCached(key))) {
                     this.activity.audioCacheService.setCached(key, false);
                     changed = true;
                  }
               }
            }
         }
      } else {
         // With no playlist or no cache service, no work is done and false is returned.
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
      // Only a completed, uncancelled run that changed something triggers notifyDataSetChanged,
      // and only when the activity has an adapter.
      if(!this.isCancelled() && changed.booleanValue()) {
         BaseAdapter adapter = (BaseAdapter)this.activity.getListAdapter();
         if(adapter != null) {
            adapter.notifyDataSetChanged();
         }
      }

   }
}
