/*
 * Scrolls the given view to x 0 and the activity's trackInfoScrollY, which is read when the
 * runnable runs, not when it is built.
 */
package com.mivoro.KicauTengkekButo;

import android.widget.ScrollView;

/** Scrolls the dialog view to the saved position */
final class ScrollToPositionRunnable implements Runnable {
		final Audio113345 audio;
		final ScrollView scrollView;
		
		ScrollToPositionRunnable(Audio113345 audio,
			ScrollView scrollView) {
			this.audio = audio;
			this.scrollView = scrollView;
		}
		
		@Override
		public final void run() {
			scrollView.scrollTo(0, audio.trackInfoScrollY);
		}
	}
