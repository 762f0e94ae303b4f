package com.mivoro.KicauTengkekButo;

/**
 * Shows the loaded stream's info, then loads the item for playback by its id.
 */
final class PlayTrackTask implements Runnable {

	private final Audio113340 player;
	private final AudioItem item;
	private final StreamMetadata result;

	PlayTrackTask(Audio113340 player,
			AudioItem item, StreamMetadata result) {
		this.player = player;
		this.item = item;
		this.result = result;
	}

	@Override
	public void run() {
		// Clear the current track info
		player.removeDialog(3);

		// Update and show the new track info
		Audio113340.applyStreamMetadata(player, item, result);
		Audio113340.populateTrackInfoViews(player);

		player.trackInfoShowing = true;
		player.showDialog(2);

		// After the info dialog is shown, the uri is checked against the last bad one.
		Audio113340.loadItemForPlayback(player, item.getUri());
	}

}
