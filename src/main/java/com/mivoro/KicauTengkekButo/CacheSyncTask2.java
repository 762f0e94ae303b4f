package com.mivoro.KicauTengkekButo;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

// Brings the cache entries of the playlist in line with the files and the playback state.
final class CacheSyncTask2 extends AsyncTask {
	Audio113346 activity;

	@Override
	protected final Object doInBackground(Object[] params) {
		boolean unavailable = false;
		if (activity.playlist != null && activity.audioCacheService != null) {
			boolean verifyFiles = AudioPrefs.isCacheEnabled();
			boolean handleQueued = AudioPrefs.isAutoDownloadEnabled();
			if (activity.audioService != null) {
				boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
				AudioItem current;
				// For a playlist the service is not playing, an empty AudioItem.empty() stands in, so
				// no item counts as current.
				if (isCurrentPlaylist) {
					current = activity.audioService.getCurrentItem();
				}
				else {
					current = AudioItem.empty();
				}
				int count = activity.playlist.size();
				// isCancelled() is checked on every item so a cancel stops the loop early.
				for (int i = 0; i < count && !isCancelled(); i++) {
					AudioItem audioItem = activity.playlist.getItem(i);
					if (audioItem != null) {
						String filePath = audioItem.getUri();
						boolean isCurrentItem = audioItem.isSame(current);
						if (activity.audioCacheService.contains(filePath)) {
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(filePath);
							// When verifyFiles is off, every entry for which isCached() is true gets
							// reset; when it is on, only those whose file check in isCached
							// fails.
							if (cacheItem.isCached() && (!verifyFiles || !Audio113346.isCached(activity, filePath))) {
								activity.audioCacheService.setCached(filePath, false);
								unavailable = true;
							}
							CacheState cacheState = cacheItem.getState();
							// A queued entry is passed on only when isDownloadable() holds and
							// getLocalCopy().exists() does not.
							if (handleQueued && cacheState == CacheState.QUEUED) {
								if (audioItem.isDownloadable() && !audioItem.getLocalCopy().exists()) {
									activity.audioCacheService.download(audioItem.getUri(), false, false);
								}
							}
							else if ((cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
								activity.audioCacheService.setStatus(filePath, CacheState.STOPPED);
								unavailable = true;
							}
						}
						// The current item's state follows the service: STREAMING if isStreaming(),
						// else PLAYING while isPlaying(), or PAUSED if isPaused().
						if (isCurrentPlaylist && isCurrentItem) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.audioCacheService.setStatus(filePath, CacheState.STREAMING);
									unavailable = true;
								}
								else {
									activity.audioCacheService.setStatus(filePath, CacheState.PLAYING);
									unavailable = true;
								}
							}
							else if (activity.audioService.isPaused()) {
								activity.audioCacheService.setStatus(filePath, CacheState.PAUSED);
								unavailable = true;
							}
						}
					}
				}
			}
			else {
				int count = activity.playlist.size();
				for (int i = 0; i < count && !isCancelled(); i++) {
					AudioItem audioItem = activity.playlist.getItem(i);
					if (audioItem != null) {
						String filePath = audioItem.getUri();
						if (activity.audioCacheService.contains(filePath)) {
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(filePath);
							if (cacheItem.isCached() && (!verifyFiles || !Audio113346.isCached(activity, filePath))) {
								activity.audioCacheService.setCached(filePath, false);
								unavailable = true;
							}
						}
					}
				}
			}
		}
		else if (activity.playlist != null) {
			// This branch has no effect; the result stays false.
			AudioCacheService audioCacheService = activity.audioCacheService;
		}
		return new Boolean(unavailable);
	}

	@Override
	protected final void onCancelled() {
		
	}

	@Override
	protected final void onPostExecute(Object result) {
		Boolean refresh = (Boolean) result;
		// Nothing is redrawn after a cancel or when no entry changed.
		if (!isCancelled() && refresh) {
			BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}
}
