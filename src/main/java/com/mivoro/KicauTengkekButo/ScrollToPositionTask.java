/*
 * Scrolls the given ScrollView back to the vertical offset saved in player.trackInfoScrollY, with
 * the horizontal offset fixed at 0.
 */
package com.mivoro.KicauTengkekButo;

import android.widget.ScrollView;

final class ScrollToPositionTask implements Runnable {

	private final Audio113339 player;
	private final ScrollView scrollView;

	ScrollToPositionTask(Audio113339 player, ScrollView scrollView) {
		this.player = player;
		this.scrollView = scrollView;
	}

	@Override
	public void run() {
		scrollView.scrollTo(0, player.trackInfoScrollY);
	}

}
