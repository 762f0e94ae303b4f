/*
 * Scrolls the given ScrollView to the host's scrollY with x at 0; the value is read when run, not
 * when the task is built.
 */
package com.mivoro.KicauTengkekButo;

import android.widget.ScrollView;

/**
 * Scroll track info view to initial position.
 *
 */
final class SecondaryScrollToPositionTask implements Runnable
{
	final Audio113344 host;
	final ScrollView scrollView;
	
	SecondaryScrollToPositionTask(Audio113344 host, ScrollView scrollView)
	{
		this.host = host;
		this.scrollView = scrollView;
	}
	
	@Override
	public final void run()
	{
		scrollView.scrollTo( 0, host.scrollY );
	}
}
