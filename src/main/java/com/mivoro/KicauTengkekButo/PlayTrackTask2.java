package com.mivoro.KicauTengkekButo;

/**
 * Show track info for a resolved stream.
 *
 */
final class PlayTrackTask2 implements Runnable
{
	final Audio113344 host;
	final AudioItem item;
	final StreamMetadata resolved;
	
	PlayTrackTask2(Audio113344 host, AudioItem item, StreamMetadata resolved)
	{
		this.host = host;
		this.item = item;
		this.resolved = resolved;
	}
	
	@Override
	public final void run()
	{
		host.removeDialog( 3 );
		
		host.fillTrackInfo( item, resolved );
		host.updateAlbumArt();
		host.trackInfoShown = true;
		host.showDialog( 2 );
		// Also shows album art for this source in the list.
		host.showListAlbumArt( item.getSource() );
	}
}
