/*
 * Shows the track info dialog using only the item's title and description, with artist, album,
 * year and shoutcast blank, after removing dialog 3 and clearing the pending load state.
 */
package com.mivoro.KicauTengkekButo;

final class FallbackInfoRunnable
	implements Runnable
{

	final AudioItem item;
	final Audio113338 audio;

	FallbackInfoRunnable(Audio113338 boombox, AudioItem audioitem)
	{
		audio = boombox;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		audio.trackInfoItem = null;
		audio.loadTask = null;
		audio.trackInfoTitle = item.getTitle();
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.getDescription();
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
