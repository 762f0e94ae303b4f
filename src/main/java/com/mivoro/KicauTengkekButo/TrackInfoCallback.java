/*
 * Fills the player's track info fields when metadata arrives and then shows dialog 2. Dialog 3 is
 * removed, the views are cleared, the fields are set and the views are populated. The showing flag
 * is set before the dialog opens.
 */
package com.mivoro.KicauTengkekButo;

final class TrackInfoCallback implements InfoCallback {

	private final Audio113340 player;
	private final AudioItem item;

	TrackInfoCallback(Audio113340 player,
								AudioItem item) {
		this.player = player;
		this.item = item;
	}

	@Override
	public void onInfoLoaded(MediaMetadata metadata) {
		// Clear the current track info
		player.removeDialog(3);
		Audio113340.clearTrackInfoViews(player);

		player.trackInfoTitle = item.getTitle();

		// A null result leaves artist, album and year as empty strings instead of null.
		if (metadata != null) {
			player.trackInfoArtist = metadata.getArtist();
			player.trackInfoAlbum = metadata.getAlbum();
			player.trackInfoYear = metadata.getYear();
		} else {
			player.trackInfoArtist = "";
			player.trackInfoAlbum = "";
			player.trackInfoYear = "";
		}

		player.trackInfoShoutcast = "";
		// Title and description always come from the item, never from the metadata.
		player.trackInfoGenre = item.getDescription();

		Audio113340.populateTrackInfoViews(player);

		player.trackInfoShowing = true;
		// Here the state reset runs after the views are populated and the flag is set, just before
		// the dialog shows.
		Audio113340.resetTrackInfoState(player);
		player.showDialog(2);
	}

}
