/*
 * Passes stream metadata for its item to host.showTrackInfo; on error code -3 or -1 it records the
 * failing stream URL in host.lastBad7Html, and other codes are ignored.
 */
package com.mivoro.KicauTengkekButo;

/**
 * Playback error handler.
 *
 */
final class SecondaryPlaybackErrorListener implements AudioCallback
{
	final Audio113344 host;
	final AudioItem item;
	
	SecondaryPlaybackErrorListener(Audio113344 host, AudioItem item)
	{
		this.host = host;
		this.item = item;
	}
	
	@Override
	public final void onMetadata(StreamMetadata streamMeta)
	{
		host.showTrackInfo( item, streamMeta );
	}
	
	@Override
	public final void onError(String streamUrl, int audioError)
	{
		switch ( audioError )
		{
			case -3:
			case -1:
			{
				host.lastBad7Html = streamUrl;
				break;
			}
		}
	}
}
