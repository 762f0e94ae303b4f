/*
 * Opens dialog 2 for an item without metadata. It removes dialog 3, clears the pending item and
 * the load task, and takes the title and description from the item. It then blanks artist, album,
 * year and shoutcast and resets the saved scroll.
 */
package com.mivoro.KicauTengkekButo;

/**
 * Display the track info without metadata
 */
final class TrackInfoRunnable implements Runnable {
	final Audio113345 audio;
	final AudioItem item;
	
	TrackInfoRunnable(Audio113345 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		Audio113345.clearPendingItem(audio);
		
		Audio113345.clearLoadTask(audio);
		audio.trackInfoTitle = item.getTitle();
		
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.getDescription();
		
		Audio113345.resetTrackInfoScrollY(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
