/*
 * Handles loaded media metadata for one item: it removes dialog 3, clears the pending item, fills
 * the activity's track info fields, resets the scroll, marks the info as showing, clears the load
 * task and finally shows dialog 2.
 */
package com.mivoro.KicauTengkekButo;

final class SecondTrackInfoCallback implements InfoCallback {
	final Audio113347 activity;
	final AudioItem item;

	SecondTrackInfoCallback(final Audio113347 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onInfoLoaded(MediaMetadata mediaMetadata) {
		activity.removeDialog(3);
		Audio113347.clearPendingItem(activity);
		activity.trackInfoTitle = item.getTitle();
		// With null metadata, artist, album and year become empty strings rather than null.
		if (mediaMetadata != null) {
			activity.trackInfoArtist = mediaMetadata.getArtist();
			activity.trackInfoAlbum = mediaMetadata.getAlbum();
			activity.trackInfoYear = mediaMetadata.getYear();
		}
		else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.getDescription();
		Audio113347.resetTrackInfoScroll(activity);
		activity.showingTrackInfo = true;
		Audio113347.clearLoadTask(activity);
		activity.showDialog(2);
	}
}
