/*
 * Receives loaded metadata for an item, removes dialog 3, fills the activity's track info fields
 * and shows dialog 2 scrolled to the top.
 */
package com.mivoro.KicauTengkekButo;

final class MetadataCallback
	implements InfoCallback
{

	final AudioItem item;
	final Audio113338 audio;

	MetadataCallback(Audio113338 boombox, AudioItem audioitem)
	{
		audio = boombox;
		item = audioitem;
	}

	@Override
	public final void onInfoLoaded(MediaMetadata mediametadata)
	{
		audio.removeDialog(3);
		audio.trackInfoItem = null;
		audio.trackInfoTitle = item.getTitle();
		// Null metadata blanks artist, album and year; title and description always come from the
		// item, and shoutcast is always blank.
		if (mediametadata != null)
		{
			audio.trackInfoArtist = mediametadata.getArtist();
			audio.trackInfoAlbum = mediametadata.getAlbum();
			audio.trackInfoYear = mediametadata.getYear();
		} else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.getDescription();
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.loadTask = null;
		audio.showDialog(2);
	}
}
