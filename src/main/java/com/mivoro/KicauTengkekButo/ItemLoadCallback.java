/*
 * Forwards loaded stream metadata, together with the item captured at construction, to
 * handleLoadedMetadata. On error it stores the URL in lastBadHtml only for codes -3 and -1 and
 * ignores all others.
 */
package com.mivoro.KicauTengkekButo;

final class ItemLoadCallback implements AudioCallback {

	private final Audio113340 player;
	private final AudioItem item;

	ItemLoadCallback(Audio113340 player, AudioItem item) {
		this.player = player;
		this.item = item;
	}

	@Override
	public void onMetadata(StreamMetadata streamMetadata) {
		Audio113340.handleLoadedMetadata(player, item, streamMetadata);
	}

	@Override
	public void onError(String url, int errorCode) {

		switch (errorCode) {
			case -3:
			case -1: {
				// Remember the bad URL
				player.lastBadHtml = url;

				break;
			}
		}
	}

}
