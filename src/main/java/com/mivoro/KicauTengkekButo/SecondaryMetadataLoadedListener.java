/*
 * Fills the host's track info fields from the finished metadata fetch for one item, then replaces
 * dialog 3 with dialog 2.
 */
package com.mivoro.KicauTengkekButo;

/**
 * Metadata load listener.
 *
 */
final class SecondaryMetadataLoadedListener implements InfoCallback
{
	final Audio113344 host;
	final AudioItem item;
	
	SecondaryMetadataLoadedListener(Audio113344 host, AudioItem item)
	{
		this.host = host;
		this.item = item;
	}
	
	/**
	 * Handle completion of asynchronous metadata fetch.
	 */
	@Override
	public final void onInfoLoaded(MediaMetadata metadata)
	{
		host.removeDialog( 3 );
			
		host.pendingTrack = null;
		
		host.trackInfoTitle = item.getTitle();

		// A null metadata result still shows the dialog, with artist, album and year left blank.
		if ( metadata != null )
		{
			host.trackInfoArtist = metadata.getArtist();
			host.trackInfoAlbum = metadata.getAlbum();
			host.trackInfoYear = metadata.getYear();
		}
		else
		{
			host.trackInfoArtist = "";
			host.trackInfoAlbum = "";
			host.trackInfoYear = "";
		}

		// Every track info field, scrollY included, is overwritten, so no value from an earlier
		// track remains when dialog 2 opens.
		host.trackInfoShoutcast = "";
		host.trackInfoDescription = item.getDescription();
		
		host.scrollY = 0;

		host.showingTrackInfo = true;
		host.loadTask = null;
		host.showDialog( 2 );
	}
}
