package com.mivoro.KicauTengkekButo;

// Display basic track info
final class ApplyTrackInfoTask implements Runnable {

	private final Audio113339 player;
	private final AudioItem item;

	ApplyTrackInfoTask(Audio113339 player, AudioItem item) {
		this.player = player;
		this.item = item;
	}

	@Override
	public void run() {
		// Clear the current track info
		player.removeDialog(3);
		Audio113339.clearPendingInfoTask(player);
		// State is reset before the fields are filled. Only title and description come from the item;
		// the other fields stay empty.
		Audio113339.clearPendingTrackItem(player);

		player.trackInfoTitle = item.getTitle();
		player.trackInfoArtist = "";
		player.trackInfoAlbum = "";
		player.trackInfoYear = "";
		player.trackInfoShoutcast = "";
		player.trackInfoDescription = item.getDescription();

		Audio113339.resetTrackInfoScrollY(player);

		// The dialog's cancel and click listeners clear this flag again.
		player.showingTrackInfo = true;
		player.showDialog(2);
	}

}
