/*
 * When the track info arrives, removes dialog 3, clears the pending item, fills the activity's
 * track-info fields from the item and the metadata, resets the saved scroll, clears the load task
 * and opens dialog 2.
 */
package com.mivoro.KicauTengkekButo;

/**
 * Show the track info when the request is complete
 */
final class TrackInfoCallback3 implements InfoCallback {
	final Audio113345 audio;
	final AudioItem item;
	
	TrackInfoCallback3(Audio113345 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onInfoLoaded(MediaMetadata metadata) {
		audio.removeDialog(3);
		Audio113345.clearPendingItem(audio);
		audio.trackInfoTitle = item.getTitle();
		
		// With null metadata, artist, album and year become empty strings, so values from an
		// earlier track are not shown; shoutcast is always blanked.
		if (metadata != null) {
			audio.trackInfoArtist = metadata.getArtist();
			audio.trackInfoAlbum = metadata.getAlbum();
			audio.trackInfoYear = metadata.getYear();
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.getDescription();
		
		Audio113345.resetTrackInfoScrollY(audio);
		audio.showingTrackInfo = true;
		Audio113345.clearLoadTask(audio);
		audio.showDialog(2);
	}
}
