/*
 * Handles loaded media metadata for one item: it removes dialog 3, clears the pending item, fills
 * the activity's track info fields, resets the scroll, marks the info as showing, clears the load
 * task and then shows dialog 2.
 */
package com.mivoro.KicauTengkekButo;

final class TrackInfoCallback4 implements InfoCallback {
	final Audio113346 activity;
	final AudioItem item;

	TrackInfoCallback4(final Audio113346 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onInfoLoaded(MediaMetadata metadata) {
		activity.removeDialog(3);
		Audio113346.clearPendingItem(activity);
		activity.trackInfoTitle = item.getTitle();
		// With null metadata, artist, album and year are set to empty strings rather than null.
		if (metadata != null) {
			activity.trackInfoArtist = metadata.getArtist();
			activity.trackInfoAlbum = metadata.getAlbum();
			activity.trackInfoYear = metadata.getYear();
		}
		else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.getDescription();
		Audio113346.resetTrackInfoScroll(activity);
		activity.showingTrackInfo = true;
		Audio113346.clearLoadTask(activity);
		activity.showDialog(2);
	}
}
