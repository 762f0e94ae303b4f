/*
 * Shows dialog 2 for an item using only its title and description, after removing dialog 3 and
 * clearing the pending track and load task.
 */
package com.mivoro.KicauTengkekButo;

/**
 * Show track info without fetched metadata.
 *
 */
final class SecondaryTrackLoadTask implements Runnable
{
	final Audio113344 host;
	final AudioItem item;
	
	SecondaryTrackLoadTask(Audio113344 host, AudioItem item)
	{
		this.host = host;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		host.removeDialog( 3 );
			
		host.pendingTrack = null;
		
		host.loadTask = null;
		
		host.trackInfoTitle = item.getTitle();
		// No fetch result is used here, so artist, album, year and shoutcast are always blank, and
		// scrollY is reset.
		host.trackInfoArtist = "";
		host.trackInfoAlbum = "";
		host.trackInfoYear = "";
		host.trackInfoShoutcast = "";
		host.trackInfoDescription = item.getDescription();
		
		host.scrollY = 0;

		host.showingTrackInfo = true;
		host.showDialog( 2 );
	}
}
