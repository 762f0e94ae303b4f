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
		Audio113339.clearTrackInfoViews(player);
		// State is reset before the fields are filled. Only title and genre come from the item;
		// the other fields stay empty.
		Audio113339.resetTrackInfoState(player);

		player.trackInfoTitle = item.getTitle();
		player.trackInfoArtist = "";
		player.trackInfoAlbum = "";
		player.trackInfoYear = "";
		player.trackInfoShoutcast = "";
		player.trackInfoGenre = item.getGenre();

		Audio113339.populateTrackInfoViews(player);

		// The dialog's cancel and click listeners clear this flag again.
		player.trackInfoShowing = true;
		player.showDialog(2);
	}

}
