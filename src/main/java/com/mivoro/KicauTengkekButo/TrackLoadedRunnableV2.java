/*
 * Swaps dialog 3 for dialog 2 after applying the item's stream metadata and resetting the saved
 * scroll position, then passes the item's URI to checkNewHtml.
 */
package com.mivoro.KicauTengkekButo;

final class TrackLoadedRunnableV2
	implements Runnable
{

	final StreamMetadata info;
	final AudioItem item;
	final Audio113339 audio;

	TrackLoadedRunnableV2(Audio113339 boombox, AudioItem audioitem, StreamMetadata streammetadata)
	{
		audio = boombox;
		item = audioitem;
		info = streammetadata;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Audio113339.applyStreamMetadata(audio, item, info);
		Audio113339.resetTrackInfoScrollY(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
		Audio113339.checkNewHtml(audio, item.getUri());
	}
}
