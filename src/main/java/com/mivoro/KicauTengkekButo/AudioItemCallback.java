/*
 * Receives the outcome of a stream lookup for one item: metadata is passed to
 * Audio113346.showTrackInfo, and only error codes -3 and -1 store the given HTML on the activity.
 */
package com.mivoro.KicauTengkekButo;

final class AudioItemCallback implements AudioCallback {
	final Audio113346 activity;
	final AudioItem item;

	AudioItemCallback(final Audio113346 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onMetadata(StreamMetadata metadata) {
		Audio113346.showTrackInfo(activity, item, metadata);
	}

	@Override
	public final void onError(String lastBadHtml, int errorCode) {
		switch (errorCode) {
		// Any other error code is ignored and leaves lastBadHtml unchanged.
		default:
			break;
			
		case -3:
		case -1:
			activity.lastBadHtml = lastBadHtml;
			break;
		}
	}
}
