/*
 * Forwards an item's stream metadata to postTrackInfo; an error stores its message in lastPageHtml
 * only for codes -3 and -1, and any other code is ignored.
 */
package com.mivoro.KicauTengkekButo;

final class TrackCallback
	implements AudioCallback
{

	final AudioItem item;
	final Audio113338 audio;

	TrackCallback(Audio113338 boombox, AudioItem audioitem)
	{
		audio = boombox;
		item = audioitem;
	}

	@Override
	public final void onMetadata(StreamMetadata streammetadata)
	{
		audio.postTrackInfo(item, streammetadata);
	}

	@Override
	public final void onError(String s, int i)
	{
		switch (i)
		{
		case -3: 
		case -1: 
			audio.lastPageHtml = s;
			break;

		default:
			break;
		}
	}
}
