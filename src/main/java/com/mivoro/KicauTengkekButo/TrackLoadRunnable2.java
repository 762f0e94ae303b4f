/*
 * Runs once stream metadata arrives. It removes dialog 3, sets the track info from the metadata,
 * resets the saved scroll and marks the info as shown. It then opens dialog 2 and calls
 * isNewTrackInfo with the item's URI.
 */
package com.mivoro.KicauTengkekButo;

/**
 * Show track information once it has been loaded
 */
final class TrackLoadRunnable2 implements Runnable {
	final Audio113346 audio;
	final AudioItem item;
	final StreamMetadata result;
	
	TrackLoadRunnable2(Audio113346 audio,
		AudioItem item,
		StreamMetadata result) {
		this.audio = audio;
		this.item = item;
		this.result = result;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		
		Audio113346.setTrackInfo(audio, item, result);
		Audio113346.resetTrackInfoScroll(audio);
		
		audio.showingTrackInfo = true;
		audio.showDialog(2);
		Audio113346.isNewTrackInfo(audio, item.getUri());
	}
}
