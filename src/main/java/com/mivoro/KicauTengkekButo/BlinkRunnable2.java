/*
 * Each run flips the current-time view between visible and invisible and toggles pendingRestore so
 * the next run does the opposite; a null view is skipped.
 */
package com.mivoro.KicauTengkekButo;

import android.view.View;

final class BlinkRunnable2 implements Runnable {
	final Audio113345 audio;
	
	BlinkRunnable2(Audio113345 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		if (audio.timeCurrentView != null) {
			if (audio.pendingRestore) {
				audio.timeCurrentView.setVisibility(View.VISIBLE);
			} else {
				audio.timeCurrentView.setVisibility(View.INVISIBLE);
			}
			
			audio.pendingRestore = !audio.pendingRestore;
		}
	}
}
