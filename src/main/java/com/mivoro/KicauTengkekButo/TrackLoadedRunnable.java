/*
 * Replaces dialog 3 with dialog 2 showing the item's stream metadata scrolled to the top, then
 * calls differsFromLastHtml with the item's URI and ignores its result.
 */
package com.mivoro.KicauTengkekButo;

final class TrackLoadedRunnable
	implements Runnable
{

	final StreamMetadata info;
	final AudioItem item;
	final Audio113338 audio;

	TrackLoadedRunnable(Audio113338 boombox, AudioItem audioitem, StreamMetadata streammetadata)
	{
		audio = boombox;
		item = audioitem;
		info = streammetadata;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		audio.setTrackInfo(item, info);
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
		audio.differsFromLastHtml(item.getUri());
	}
}
