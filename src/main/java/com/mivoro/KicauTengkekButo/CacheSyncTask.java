/*
 * Reconciles the cache service's state for each item with the host's playlist and the player, on a
 * background thread, then refreshes the host's list adapter if anything changed. doInBackground
 * walks the playlist items until it ends or the task is cancelled. It clears finished caches that
 * the preferences no longer allow. When the player is bound, it also starts queued downloads,
 * stops stale playing states and marks the current item as streaming, playing or paused. Each
 * write sets performedTransaction, which becomes the Boolean result that onPostExecute reads.
 */
package com.mivoro.KicauTengkekButo;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Synchronize UI with cache service.
 *
 */
final class CacheSyncTask extends AsyncTask
{
	/**
	 * Must be assigned before execute, since doInBackground dereferences it at once.
	 */
	Audio113343 host;

	@Override
	protected final Object doInBackground(Object[] params)
	{
		boolean autoCache = false;
		boolean playbackCache = false;
		
		boolean performedTransaction = false;

		// Without both a playlist and the cache service, nothing is checked and the result is
		// false.
		if ( ( host.playlist != null ) && ( host.audioCacheService != null ) )
		{
			autoCache = AudioPrefs.isCacheEnabled();
			playbackCache = AudioPrefs.isAutoDownloadEnabled();
			
			if ( host.audioService != null )
			{
				boolean playingPlaylist = host.playlist.isSamePlaylist( host.audioService.getPlaylist() );

				// When the player holds a different playlist, an empty item is used, so isSame
				// matches no item here.
				AudioItem nowPlayingItem = playingPlaylist ? host.audioService.getCurrentItem() : AudioItem.empty();

				int count = host.playlist.size();
				
				for ( int i = 0; ( i < count ) && !isCancelled(); i++ )
				{
					AudioItem item = host.playlist.getItem( i );
					
					if ( item != null )
					{
						String source = item.getUri();

						boolean isNowPlaying = item.isSame( nowPlayingItem );

						if ( host.audioCacheService.contains( source ) )
						{
							CacheItem cacheItem = host.audioCacheService.getCacheItem( source );
							
							// Example: a cached item with AudioPrefs.isCacheEnabled true but
							// host.isCached false is marked not cached, and the adapter is later
							// refreshed.
							if ( cacheItem.isCached() ) // Complete.
							{
								boolean permitWiFiCache = autoCache && host.isCached( source );
	
								if ( !permitWiFiCache )
								{
									host.audioCacheService.setCached( source, false );
									performedTransaction = true;
								}
							}
							
							CacheState cacheState = cacheItem.getState();
							
							// A QUEUED item is downloaded only when
							// AudioPrefs.isAutoDownloadEnabled is on, the item is downloadable and
							// its local copy is missing.
							if ( playbackCache && ( cacheState == CacheState.QUEUED ) ) // Permit cache during playback.
							{
								// Start caching queued items that are not stored locally.
								if ( item.isDownloadable() && !item.getLocalCopy().exists() )
								{
									host.audioCacheService.download( item.getUri(), false, false );
								}
							} 
							else if ( ( cacheState == CacheState.PLAYING ) || ( cacheState == CacheState.STREAMING ) )
							{
								// A PLAYING or STREAMING state left on any item other than the
								// player's current one is reset to STOPPED.
								if ( !playingPlaylist || !isNowPlaying )
								{
									host.audioCacheService.setStatus( source, CacheState.STOPPED );
									performedTransaction = true;
								}
							}
						}
						
						// setStatus is called here even when contains returned false; a player
						// that is neither playing nor paused leaves the status unchanged.
						if ( playingPlaylist && isNowPlaying )
						{
							if ( host.audioService.isPlaying() ) // Playing.
							{
								if ( host.audioService.isStreaming() ) // Playing streamed.
								{
									host.audioCacheService.setStatus( source, CacheState.STREAMING );
									performedTransaction = true;
								}
								else // Playing cached.
								{
									host.audioCacheService.setStatus( source, CacheState.PLAYING );
									performedTransaction = true;
								}
							} 
							else if ( host.audioService.isPaused() ) // Paused.
							{
								host.audioCacheService.setStatus( source, CacheState.PAUSED );
								performedTransaction = true;
							}
						}
					}
				}
			}
			else
			{
				// Use the playlist
				int count = host.playlist.size();
				
				// Without a bound player, only the finished-cache check runs; the download and
				// status steps are skipped.
				for ( int i = 0; ( i < count ) && !isCancelled(); i++ )
				{
					AudioItem item = host.playlist.getItem( i );
					
					if ( item != null )
					{
						String source = item.getUri();

						if ( host.audioCacheService.contains( source ) )
						{
							CacheItem cacheItem = host.audioCacheService.getCacheItem( source );
							
							if ( cacheItem.isCached() ) // Completed cache activity.
							{
								boolean permitWiFiCache = autoCache && host.isCached( source );
	
								if ( !permitWiFiCache )
								{
									host.audioCacheService.setCached( source, false );
									performedTransaction = true;
								}
							}
						}
					}
				}
			}
		}
		else
		{
			if ( host.playlist != null )
			{
				AudioCacheService service = host.audioCacheService;
			}
		}

		return new Boolean( performedTransaction );
	}
	
	@Override protected final void onCancelled() {}
	
	@Override
	protected final void onPostExecute(Object result)
	{
		// A false result skips the adapter refresh, as does cancellation.
		if ( !isCancelled() )
		{
			if ( ( (Boolean) result ).booleanValue() == true )
			{
				BaseAdapter listAdapter = (BaseAdapter) host.getListAdapter();
				
				if ( listAdapter != null )
				{
					listAdapter.notifyDataSetChanged();
				}
			}
		}
	}
}
