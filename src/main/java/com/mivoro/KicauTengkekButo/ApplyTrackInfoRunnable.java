package com.mivoro.KicauTengkekButo;

// Display basic track info
final class ApplyTrackInfoRunnable implements Runnable {

	private final Audio113340 player;
	private final AudioItem item;

	ApplyTrackInfoRunnable(Audio113340 player,
				AudioItem item) {
		this.player = player;
		this.item = item;
	}

	@Override
	public void run() {
		// Clear the current track info
		player.removeDialog(3);
		Audio113340.clearTrackInfoViews(player);
		// State is reset before the fields are filled. Only title and description come from the
		// item; the other fields stay empty.
		Audio113340.resetTrackInfoState(player);

		player.trackInfoTitle = item.getTitle();
		player.trackInfoArtist = "";
		player.trackInfoAlbum = "";
		player.trackInfoYear = "";
		player.trackInfoShoutcast = "";
		player.trackInfoGenre = item.getDescription();

		Audio113340.populateTrackInfoViews(player);

		// The dialog's cancel listener clears this flag again.
		player.trackInfoShowing = true;
		player.showDialog(2);
	}

}
