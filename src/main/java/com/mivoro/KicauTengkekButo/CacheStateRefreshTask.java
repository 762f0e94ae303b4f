package com.mivoro.KicauTengkekButo;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

// Refresh the active cache states
final class CacheStateRefreshTask extends
		AsyncTask<Void, Void, Boolean> {

	/**
	 * Must be set before execute(), because doInBackground reads it without checking.
	 */
	Audio113339 player;

	@Override
	protected Boolean doInBackground(Void... voids) {
		// Both the playlist and the cache service are required. Returning false means the list is
		// not refreshed.
		if ((player.playlist == null) || (player.audioCacheService == null)) {
			return false;
		}

		boolean autoCache = AudioPrefs.isCacheEnabled();
		boolean preFetch = AudioPrefs.isAutoDownloadEnabled();

		// Becomes true when any cache record changes, so the adapter is notified once at the end.
		boolean refresh = false;

		if (player.audioService != null) {
			// The player service is connected
			// Search for queued, playing and streaming items

			boolean current = player.playlist.isSamePlaylist(player.audioService.getPlaylist());
			// When the service holds a different playlist, an empty item is used so that no row
			// matches as current.
			AudioItem currentItem = (current ? player.audioService.getCurrentItem() : AudioItem.empty());

			int max = player.playlist.size();

			// The loop stops early on cancel, and onPostExecute then drops the partial result.
			for (int i = 0; (i < max) && !isCancelled(); i++) {
				// Process each item in the array

				AudioItem item = player.playlist.getItem(i);

				if (item != null) {
					String url = item.getUri();

					boolean isCurrent = item.isSame(currentItem);

					if (player.audioCacheService.contains(url)) {
						// The URL is in the cache array

						// Determine whether the file is cached but the file is not being pinned
						CacheItem record = player.audioCacheService.getCacheItem(url);

						// A cached flag is kept only when auto-cache is on and the item is pinned.
						if (record.isCached() && (!autoCache || !Audio113339.isCachedFile(player, url))) {
							// Clear the cached flag
							player.audioCacheService.setCached(url, false);

							refresh = true;
						}

						CacheState state = record.getState();

						// Determine if the file is queued for download

						if ((preFetch) && (state == CacheState.QUEUED)) {
							// Add the file to the download queue if it is not a local file

							if (item.isDownloadable() && !item.getLocalCopy().exists()) {
								// Queue the file for download
								player.audioCacheService.download(item.getUri(), false, false);
							}
						} else {
							// Determine if the file is shown as playing

							if ((state == CacheState.PLAYING)
									|| (state == CacheState.STREAMING)) {
								// File is playing

								// Is the current player playlist being displayed?
								if (!current || !isCurrent) {
									// Change the saved status to not playing
									player.audioCacheService.setStatus(url, CacheState.STOPPED);
									refresh = true;
								}
							}
						}
					}

					// Stale PLAYING and STREAMING states are cleared first, so the current row
					// ends up with the live state.
					if (current && isCurrent) {
						// Is this item currently playing?
						if (player.audioService.isPlaying()) {
							if (player.audioService.isStreaming()) {
								// Mark as streaming

								player.audioCacheService.setStatus(url, CacheState.STREAMING);
								refresh = true;
							} else {
								// Mark as playing

								player.audioCacheService.setStatus(url, CacheState.PLAYING);
								refresh = true;
							}
						} else {
							// When the item is neither playing nor paused, its record is left
							// unchanged.
							if (player.audioService.isPaused()) {
								// Mark as paused

								player.audioCacheService.setStatus(url, CacheState.PAUSED);
								refresh = true;
							}
						}
					}
				}
			}
		} else {
			// The player service is not connected
			// Only need to check if the tracks have been unpinned

			int max = player.playlist.size();

			for (int i = 0; (i < max) && !isCancelled(); i++) {
				// Process each item in the array

				AudioItem item = player.playlist.getItem(i);

				if (item != null) {
					String url = item.getUri();

					if (player.audioCacheService.contains(url)) {
						// The URL is in the cache array

						// Determine whether the file is cached but the file is not being pinned
						CacheItem record = player.audioCacheService.getCacheItem(url);

						if (record.isCached() && (!autoCache || !Audio113339.isCachedFile(player, url))) {
							// Clear the cached flag
							player.audioCacheService.setCached(url, false);

							refresh = true;
						}
					}
				}
			}
		}

		return refresh;
	}

	@Override
	protected void onPostExecute(Boolean refresh) {
		// Are there any changes?
		if (!isCancelled() && refresh) {
			// Get the list view
			@SuppressWarnings("deprecation")
			BaseAdapter adapter = (BaseAdapter) player.getListAdapter();

			if ((adapter != null)) {
				// Refresh the list
				adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	protected void onCancelled() {
	}

}
