/*
 * Scrolls the given ScrollView to the host's trackInfoScrollY with x at 0; the value is read when
 * run, not when the task is built.
 */
package com.mivoro.KicauTengkekButo;

import android.widget.ScrollView;

/**
 * Scroll track info view to initial position.
 *
 */
final class ScrollToPositionTask2 implements Runnable
{
	final Audio113343 host;
	final ScrollView scrollView;
	
	ScrollToPositionTask2(Audio113343 host, ScrollView scrollView)
	{
		this.host = host;
		this.scrollView = scrollView;
	}
	
	@Override
	public final void run()
	{
		scrollView.scrollTo( 0, host.trackInfoScrollY );
	}
}
