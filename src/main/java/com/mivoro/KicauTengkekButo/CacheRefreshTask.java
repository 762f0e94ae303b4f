/*
 * Reconciles the cache service's per-track records with the playlist on a background thread, then
 * refreshes the list on the UI thread if anything changed. doInBackground walks the playlist,
 * clearing stale cached flags and, when the player service is bound, queuing downloads and setting
 * play states; it returns a Boolean that onPostExecute reads. audio must be assigned before
 * execute, because both methods dereference it.
 */
package com.mivoro.KicauTengkekButo;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheRefreshTask extends AsyncTask
{

	Audio113338 audio;

	CacheRefreshTask()
	{
	}

	@Override
	protected final Object doInBackground(Object params[])
	{
		boolean changed;
		// Without a playlist or a cache service, nothing is checked and the result is false.
		if (audio.playlist != null && audio.cacheService != null)
		{
			boolean cacheEnabled = AudioPrefs.isCacheEnabled();
			boolean autoDownload = AudioPrefs.isAutoDownloadEnabled();
			if (audio.audioService != null)
			{
				boolean samePlaylist;
				AudioItem currentItem;
				// The player's current item only counts when the service holds this same playlist;
				// otherwise samePlaylist keeps the status block below from running.
				if (audio.playlist.isSamePlaylist(audio.audioService.getPlaylist()))
				{
					samePlaylist = true;
				} else
				{
					samePlaylist = false;
				}
				if (samePlaylist)
				{
					currentItem = audio.audioService.getCurrentItem();
				} else
				{
					currentItem = AudioItem.empty();
				}
				int count = audio.playlist.size();
				changed = false;
				// Cancellation is checked before each item, so a cancelled task stops partway
				// through the playlist.
				for (int j = 0; j < count && !isCancelled(); j++)
				{
					AudioItem audioitem = audio.playlist.getItem(j);
					if (audioitem != null)
					{
						String url = audioitem.getUri();
						boolean isCurrent;
						if (audioitem.isSame(currentItem))
						{
							isCurrent = true;
						} else
						{
							isCurrent = false;
						}
						if (audio.cacheService.contains(url))
						{
							CacheItem cacheitem = audio.cacheService.getCacheItem(url);
							// A cached flag is cleared when caching is off or the activity no
							// longer reports the URL as cached.
							if (cacheitem.isCached() && (!cacheEnabled || !audio.isCached(url)))
							{
								audio.cacheService.setCached(url, false);
								changed = true;
							}
							CacheState cachestate = cacheitem.getState();
							if (autoDownload && cachestate == CacheState.QUEUED)
							{
								if (audioitem.isDownloadable() && !audioitem.getLocalCopy().exists())
								{
									audio.cacheService.download(audioitem.getUri(), false, false);
								}
							} else
							if ((cachestate == CacheState.PLAYING || cachestate == CacheState.STREAMING) && (!samePlaylist || !isCurrent))
							{
								audio.cacheService.setStatus(url, CacheState.STOPPED);
								changed = true;
							}
						}
						if (samePlaylist && isCurrent)
						{
							// Example: for the current track, a playing stream becomes STREAMING,
							// paused playback becomes PAUSED, and a state that is neither is left
							// as it is.
							if (audio.audioService.isPlaying())
							{
								if (audio.audioService.isStreaming())
								{
									audio.cacheService.setStatus(url, CacheState.STREAMING);
									changed = true;
								} else
								{
									audio.cacheService.setStatus(url, CacheState.PLAYING);
									changed = true;
								}
							} else
							if (audio.audioService.isPaused())
							{
								audio.cacheService.setStatus(url, CacheState.PAUSED);
								changed = true;
							}
						}
					}
				}

			} else
			{
				int count = audio.playlist.size();
				changed = false;
				for (int k = 0; k < count && !isCancelled(); k++)
				{
					AudioItem audioitem = audio.playlist.getItem(k);
					if (audioitem != null)
					{
						String url = audioitem.getUri();
						if (audio.cacheService.contains(url) && audio.cacheService.getCacheItem(url).isCached() && (!cacheEnabled || !audio.isCached(url)))
						{
							audio.cacheService.setCached(url, false);
							changed = true;
						}
					}
				}

			}
		} else
		{
			if (audio.playlist != null)
			{
				AudioCacheService audiocacheservice = audio.cacheService;
			}
			changed = false;
		}
		return new Boolean(changed);
	}

	@Override
	protected final void onCancelled()
	{
	}

	@Override
	protected final void onPostExecute(Object result)
	{
		Boolean changed = (Boolean)result;
		// A cancelled task or an unchanged result leaves the list untouched.
		if (!isCancelled() && changed.booleanValue())
		{
			BaseAdapter baseadapter = (BaseAdapter)audio.getListAdapter();
			if (baseadapter != null)
			{
				baseadapter.notifyDataSetChanged();
			}
		}
	}
}
