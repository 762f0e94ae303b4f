/*
 * Runs once stream metadata arrives. It removes dialog 3, applies the metadata to the activity's
 * track info, resets the saved scroll and marks the info as shown. It then opens dialog 2 and
 * calls isNewHtmlFor with the item's URI.
 */
package com.mivoro.KicauTengkekButo;

/**
 * Show track information once it has been loaded
 */
final class TrackLoadRunnable implements Runnable {
	final Audio113345 audio;
	final AudioItem item;
	final StreamMetadata result;
	
	TrackLoadRunnable(Audio113345 audio, AudioItem item,
		StreamMetadata result) {
		this.audio = audio;
		this.item = item;
		this.result = result;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		
		Audio113345.applyStreamMetadata(audio, item, result);
		Audio113345.resetTrackInfoScrollY(audio);
		
		audio.showingTrackInfo = true;
		audio.showDialog(2);
		Audio113345.isNewHtmlFor(audio, item.getUri());
	}
}
