package com.mivoro.KicauTengkekButo;

/**
 * Shows the info dialog with only the item's title and genre when metadata cannot be read.
 */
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
		audio.onInfoLoadFinished();
		audio.releaseLoadTask();
		audio.trackInfoTitle = item.getTitle();
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoGenre = item.getGenre();
		audio.prepareTrackInfoDialog();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
