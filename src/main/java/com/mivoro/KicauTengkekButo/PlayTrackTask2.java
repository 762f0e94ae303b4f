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
		
		host.updateTrackInfo( item, resolved );
		host.scrollY = 0;
		host.showingTrackInfo = true;
		host.showDialog( 2 );
		// Compares the stream with the last one whose statistics could not be had; the result is unused.
		host.isNewHtml( item.getUri() );
	}
}
