package com.mivoro.KicauTengkekButo;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Background task for refreshing cache state
 */
final class CacheRefreshTask2 extends AsyncTask {
	Audio113344 audio;
	
	@Override
	protected final Object doInBackground(Object[] params) {
		boolean cacheChanged = false;
		
		// Without a playlist or a bound cache service there is nothing to reconcile, so the task
		// reports no change.
		if (audio.playlist == null || audio.cacheService == null) {
			return new Boolean(cacheChanged);
		}
		
		// Both preferences are read once, so every item in this pass sees the same settings.
		final boolean keepCollected = AudioPrefs.isCacheEnabled();
		final boolean enableQueuing = AudioPrefs.isAutoDownloadEnabled();
		
		// Are we playing the same playlist being displayed?
		if (audio.audioService != null) {
			// Playing state is applied only when the service holds this same playlist; otherwise
			// the current item is replaced by an empty item that matches nothing.
			final boolean inSync = audio.playlist.isSamePlaylist(audio.audioService
				.getPlaylist());
			final AudioItem playing = (inSync) ? audio.audioService.getCurrentItem()
				: AudioItem.empty();
			
			final int count = audio.playlist.size();
			
			for (int i = 0; i < count; i++) {
				// Cancellation is checked per item, so a cancelled pass can leave the items after
				// the break untouched.
				if (isCancelled()) {
					break;
				}
				
				final AudioItem item = audio.playlist.getItem(i);
				
				if (item != null) {
					final String itemId = item.getUri();
					final boolean isPlaying = item.isSame(playing);
					
					if (audio.cacheService.contains(itemId)) {
						final CacheItem cacheItem = audio.cacheService
							.getCacheItem(itemId);
						
						// Clear the cached status unless the collection is kept
						// and the activity still needs this item
						if (cacheItem.isCached()
							&& !(keepCollected && audio.isCached(itemId))) {
							audio.cacheService.setCached(itemId, false);
							cacheChanged = true;
						}
						
						// Clear any "terminated" states, queued items, and playing
						// items that were uncached or are no longer being played.
						final CacheState state = cacheItem.getState();
						
						// Queued items start downloading only when queuing is enabled, and only
						// for downloadable items that have no local copy yet.
						if (enableQueuing && state == CacheState.QUEUED) {
							if (item.isDownloadable() && !item.getLocalCopy().exists()) {
								// start the download!
								audio.cacheService.download(item.getUri(), false, false);
							}
						} else if (state == CacheState.PLAYING
							|| state == CacheState.STREAMING) {
							// A playing or streaming mark is reset to stopped once the item is no
							// longer the current one of this playlist.
							if (!inSync || !isPlaying) {
								audio.cacheService.setStatus(itemId, CacheState.STOPPED);
								cacheChanged = true;
							}
						}
					}
					
					// If playing this item, mark it as such
					if (inSync && isPlaying) {
						if (audio.audioService.isPlaying()) {
							if (audio.audioService.isStreaming()) {
								audio.cacheService.setStatus(itemId, CacheState.STREAMING);
							} else {
								audio.cacheService.setStatus(itemId, CacheState.PLAYING);
							}
							cacheChanged = true;
						} else if (audio.audioService.isPaused()) {
							audio.cacheService.setStatus(itemId, CacheState.PAUSED);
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
					
					if (audio.cacheService.contains(itemId)) {
						// Clear the cached status unless the collection is kept
						// and the activity still needs this item
						final CacheItem cacheItem = audio.cacheService
							.getCacheItem(itemId);
						
						if (cacheItem.isCached()
							&& !(keepCollected && audio.isCached(itemId))) {
							audio.cacheService.setCached(itemId, false);
							cacheChanged = true;
						}
					}
				}
			}
		}
		// The result tells onPostExecute whether the list needs redrawing.
		return new Boolean(cacheChanged);
	}
	
	@Override
	protected final void onCancelled() {
	}
	
	@Override
	protected final void onPostExecute(Object result0) {
		final Boolean result = (Boolean) result0;
		
		// The adapter is refreshed only when something changed and the task was not cancelled.
		if (!isCancelled() && result.booleanValue()) {
			// update the view
			BaseAdapter adapter = (BaseAdapter) audio.getListAdapter();
			
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}
}
