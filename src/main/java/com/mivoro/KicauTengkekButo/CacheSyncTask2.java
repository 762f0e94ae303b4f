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
			boolean verifyFiles = AudioPrefs.a();
			boolean handleQueued = AudioPrefs.b();
			if (activity.audioService != null) {
				boolean isCurrentPlaylist = activity.playlist.b(activity.audioService.t());
				AudioItem current;
				// For a playlist the service is not playing, an empty AudioItem.a() stands in, so
				// no item counts as current.
				if (isCurrentPlaylist) {
					current = activity.audioService.z();
				}
				else {
					current = AudioItem.a();
				}
				int count = activity.playlist.c();
				// isCancelled() is checked on every item so a cancel stops the loop early.
				for (int i = 0; i < count && !isCancelled(); i++) {
					AudioItem audioItem = activity.playlist.b(i);
					if (audioItem != null) {
						String filePath = audioItem.b();
						boolean isCurrentItem = audioItem.a(current);
						if (activity.audioCacheService.b(filePath)) {
							CacheItem cacheItem = activity.audioCacheService.a(filePath);
							// When verifyFiles is off, every entry for which c() is true gets
							// reset; when it is on, only those whose file check in access$3400
							// fails.
							if (cacheItem.c() && (!verifyFiles || !Audio113346.access$3400(activity, filePath))) {
								activity.audioCacheService.a(filePath, false);
								unavailable = true;
							}
							CacheState cacheState = cacheItem.b();
							// A queued entry is passed on only when l() holds and e().b() does
							// not.
							if (handleQueued && cacheState == CacheState.QUEUED) {
								if (audioItem.l() && !audioItem.e().b()) {
									activity.audioCacheService.a(audioItem.b(), false, false);
								}
							}
							else if ((cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
								activity.audioCacheService.a(filePath, CacheState.STOPPED);
								unavailable = true;
							}
						}
						// The current item's state follows the service: STREAMING if F(), else
						// PLAYING while B(), or PAUSED if C().
						if (isCurrentPlaylist && isCurrentItem) {
							if (activity.audioService.B()) {
								if (activity.audioService.F()) {
									activity.audioCacheService.a(filePath, CacheState.STREAMING);
									unavailable = true;
								}
								else {
									activity.audioCacheService.a(filePath, CacheState.PLAYING);
									unavailable = true;
								}
							}
							else if (activity.audioService.C()) {
								activity.audioCacheService.a(filePath, CacheState.PAUSED);
								unavailable = true;
							}
						}
					}
				}
			}
			else {
				int count = activity.playlist.c();
				for (int i = 0; i < count && !isCancelled(); i++) {
					AudioItem audioItem = activity.playlist.b(i);
					if (audioItem != null) {
						String filePath = audioItem.b();
						if (activity.audioCacheService.b(filePath)) {
							CacheItem cacheItem = activity.audioCacheService.a(filePath);
							if (cacheItem.c() && (!verifyFiles || !Audio113346.access$3400(activity, filePath))) {
								activity.audioCacheService.a(filePath, false);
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
