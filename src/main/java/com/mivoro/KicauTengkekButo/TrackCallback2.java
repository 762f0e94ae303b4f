/*
 * Passes loaded stream metadata for one item on to postTrackLoadFor, and stores the error source
 * in lastBadHtml for error codes -3 and -1.
 */
package com.mivoro.KicauTengkekButo;

/**
 * Callback for loading the stream metadata of a track
 */
final class TrackCallback2 implements AudioCallback {
	final Audio113345 audio;
	final AudioItem item;
	
	TrackCallback2(Audio113345 audio,
		AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onMetadata(StreamMetadata result) {
		Audio113345.postTrackLoadFor(audio, item, result);
	}
	
	@Override
	public final void onError(String source, int error) {
		
		// Any other error code is ignored and leaves lastBadHtml unchanged.
		switch (error) {
		case -3:
			audio.lastBadHtml = source;
			break;
		case -1:
			audio.lastBadHtml = source;
			break;
		default:
			break;
		}
	}
}
