/*
 * Receives the outcome of a stream lookup for one item: metadata goes to
 * Audio113347.showTrackInfo, and only error codes -3 and -1 store the given HTML in lastHtml.
 */
package com.mivoro.KicauTengkekButo;

final class SecondAudioItemCallback implements AudioCallback {
	final Audio113347 activity;
	final AudioItem item;

	SecondAudioItemCallback(final Audio113347 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onMetadata(StreamMetadata metadata) {
		Audio113347.showTrackInfo(activity, item, metadata);
	}

	@Override
	public final void onError(String lastHtml, int errorCode) {
		switch (errorCode) {
		// Every other error code is ignored and leaves lastHtml unchanged.
		default:
			break;
		case -3:
		case -1:
			activity.lastHtml = lastHtml;
			break;
		}
	}
}
