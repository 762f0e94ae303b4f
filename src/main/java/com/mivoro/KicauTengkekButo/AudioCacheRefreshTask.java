package com.mivoro.KicauTengkekButo;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Background task for refreshing cache state
 */
final class AudioCacheRefreshTask extends AsyncTask {
		Audio113345 audio;
		
		@Override
		protected final Object doInBackground(Object[] params) {
			boolean cacheChanged = false;
			
			// Without a playlist or a cache service nothing is reconciled and no change is
			// reported.
			if (audio.playlist == null || audio.audioCacheService == null) {
				return new Boolean(cacheChanged);
			}
			
			// Both preferences are read once, so every item in this pass sees the same settings.
			final boolean keepCollected = AudioPrefs.isCacheEnabled();
			final boolean enableQueuing = AudioPrefs.isAutoDownloadEnabled();
			
			// Are we playing the same playlist being displayed?
			if (audio.audioService != null) {
				// Playing state applies only when the service holds this playlist; otherwise the
				// current item is an empty item that matches nothing.
				final boolean inSync = audio.playlist.isSamePlaylist(audio.audioService
					.getPlaylist());
				final AudioItem playing = (inSync) ? audio.audioService
					.getCurrentItem() : AudioItem.empty();
				
				final int count = audio.playlist.size();
				
				for (int i = 0; i < count; i++) {
					// Checking cancellation per item means a cancelled pass can stop midway
					// through the list.
					if (isCancelled()) {
						break;
					}
					
					final AudioItem item = audio.playlist.getItem(i);
					
					if (item != null) {
						final String audioHash = item.getUri();
						final boolean isPlaying = item.isSame(playing);
						
						if (audio.audioCacheService.contains(audioHash)) {
							final CacheItem cacheItem = audio.audioCacheService
								.getCacheItem(audioHash);
							
							// Clear the cached status unless the collection is kept
							// and the activity still needs this item
							if (cacheItem.isCached()
								&& !(keepCollected && Audio113345.isCached(audio, audioHash))) {
								audio.audioCacheService.setCached(
									audioHash, false);
								cacheChanged = true;
							}
							
							// Clear any "terminated" states, queued items, and playing
							// items that were uncached or are no longer being played.
							final CacheState state = cacheItem.getState();
							
							// Queued items start downloading only when queuing is enabled, and
							// only for downloadable items that have no local copy yet.
							if (enableQueuing && state == CacheState.QUEUED) {
								if (item.isDownloadable() && !item.getLocalCopy().exists()) {
									// start the download!
									audio.audioCacheService.download(
										item.getUri(), false, false);
								}
							} else if (state == CacheState.PLAYING
								|| state == CacheState.STREAMING) {
								// A playing or streaming mark becomes stopped once the item is not
								// the current one of this playlist.
								if (!inSync || !isPlaying) {
									audio.audioCacheService.setStatus(
										audioHash,
										CacheState.STOPPED);
									cacheChanged = true;
								}
							}
						}
						
						// If playing this item, mark it as such
						if (inSync && isPlaying) {
							if (audio.audioService.isPlaying()) {
								if (audio.audioService.isStreaming()) {
									audio.audioCacheService.setStatus(
										audioHash,
										CacheState.STREAMING);
								} else {
									audio.audioCacheService.setStatus(
										audioHash,
										CacheState.PLAYING);
								}
								cacheChanged = true;
							} else if (audio.audioService.isPaused()) {
								audio.audioCacheService.setStatus(
									audioHash,
									CacheState.PAUSED);
								cacheChanged = true;
							}
						}
					}
				}
			} else {
				// No service bound, just clear any collected items
				final int count = audio.playlist.size();
				
				for (int i = 0; i < count; i++) {
					if (isCancelled()) {
						break;
					}
					
					final AudioItem item = audio.playlist.getItem(i);
					
					if (item != null) {
						final String itemId = item.getUri();
						
						if (audio.audioCacheService.contains(itemId)) {
							// Clear the cached status unless the collection is kept
							// and the activity still needs this item
							final CacheItem cacheItem = audio.audioCacheService
								.getCacheItem(itemId);
							
							if (cacheItem.isCached()
								&& !(keepCollected && Audio113345.isCached(audio, itemId))) {
								audio.audioCacheService.setCached(
									itemId, false);
								cacheChanged = true;
							}
						}
					}
				}
			}
			return new Boolean(cacheChanged);
		}
		
		@Override
		protected final void onCancelled() {
		}
		
		@Override
		protected final void onPostExecute(Object result0) {
			final Boolean result = (Boolean) result0;
			
			// The list adapter is refreshed only if something changed and the task was not
			// cancelled.
			if (!isCancelled() && result.booleanValue()) {
				// update the view
				BaseAdapter adapter = (BaseAdapter) audio
					.getListAdapter();
				
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
