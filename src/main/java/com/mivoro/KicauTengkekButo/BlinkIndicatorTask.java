/*
 * Toggles the current-time label on each run: the view is set from blinkVisible, then the flag
 * flips, so successive runs alternate between shown and hidden. Nothing here reschedules it, and a
 * null view leaves the flag unchanged.
 */
package com.mivoro.KicauTengkekButo;

import android.widget.TextView;

// Blink the current time indicator
final class BlinkIndicatorTask implements Runnable {
	
	private final Audio113340 player;
	
	BlinkIndicatorTask(Audio113340 player) {
		this.player = player;
	}
	
	@Override
	public void run() {
		if (player.timeCurrentView != null) {
			if (player.blinkVisible) {
				player.timeCurrentView.setVisibility(TextView.VISIBLE);
			} else {
				player.timeCurrentView.setVisibility(TextView.INVISIBLE);
			}
			
			// Swap the control visibility states
			player.blinkVisible = !player.blinkVisible;
		}
	}
	
}
