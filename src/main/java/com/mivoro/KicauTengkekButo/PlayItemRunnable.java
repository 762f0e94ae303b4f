package com.mivoro.KicauTengkekButo;

/**
 * Fills in the track info from the stream result, shows the dialog, then passes the item's URI to
 * isNewTrackInfo.
 */
final class PlayItemRunnable implements Runnable {
	final Audio113347 activity;
	final AudioItem item;
	final StreamMetadata result;

	PlayItemRunnable(final Audio113347 activity, final AudioItem item, StreamMetadata result) {
		this.activity = activity;
		this.item = item;
		this.result = result;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Audio113347.setTrackInfo(activity, item, result);
		Audio113347.resetTrackInfoScroll(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
		Audio113347.isNewTrackInfo(activity, item.getUri());
	}
}
