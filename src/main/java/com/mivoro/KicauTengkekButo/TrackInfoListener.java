/*
 * Handles loaded metadata for Audio113339. It removes dialog 3, clears the pending task, copies
 * the item's title and the metadata's artist, album and year into the player, resets the saved
 * scroll offset and shows dialog 2.
 */
package com.mivoro.KicauTengkekButo;

final class TrackInfoListener implements InfoCallback {

	private final Audio113339 player;
	private final AudioItem item;

	TrackInfoListener(Audio113339 player, AudioItem item) {
		this.player = player;
		this.item = item;
	}

	@Override
	public void onInfoLoaded(MediaMetadata metadata) {
		// Clear the current track info
		player.removeDialog(3);
		Audio113339.clearPendingInfoTask(player);

		player.trackInfoTitle = item.getTitle();

		// Without metadata, these three fields become empty strings.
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
		player.trackInfoDescription = item.getDescription();

		Audio113339.resetTrackInfoScrollY(player);

		player.showingTrackInfo = true;
		// The pending item is cleared only after the showing flag is set and before the dialog
		// opens.
		Audio113339.clearPendingTrackItem(player);
		player.showDialog(2);
	}

}
