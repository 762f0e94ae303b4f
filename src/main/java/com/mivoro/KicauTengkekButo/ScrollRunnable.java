/*
 * Scrolls the given view vertically to the activity's saved trackInfoScrollY, keeping x at 0.
 */
package com.mivoro.KicauTengkekButo;

import android.widget.ScrollView;

final class ScrollRunnable
	implements Runnable
{

	final Audio113338 audio;
	final ScrollView scrollView;

	ScrollRunnable(Audio113338 boombox, ScrollView scrollview)
	{
		audio = boombox;
		scrollView = scrollview;
	}

	@Override
	public final void run()
	{
		scrollView.scrollTo(0, audio.trackInfoScrollY);
	}
}
