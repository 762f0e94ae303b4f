/*
 * Shows track info built from the item alone: after dialog 3 is removed and the pending item and
 * load task are cleared, only title and description come from the item, artist, album, year and
 * shoutcast are set empty, and dialog 2 is shown.
 */
package com.mivoro.KicauTengkekButo;

final class TrackInfoRunnable2 implements Runnable {
	final Audio113346 activity;
	final AudioItem item;

	TrackInfoRunnable2(final Audio113346 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Audio113346.clearPendingItem(activity);
		Audio113346.clearLoadTask(activity);
		activity.trackInfoTitle = item.getTitle();
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.getDescription();
		Audio113346.resetTrackInfoScroll(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
