/*
 * Each run shows timeCurrentView if host.debugLogging is set and hides it otherwise, then inverts
 * that flag; run repeatedly, this makes the view blink. A null view is skipped.
 */
package com.mivoro.KicauTengkekButo;

import android.view.View;

/**
 * Control visibility.
 *
 */
final class VisibilityToggleTask implements Runnable
{
	final Audio113343 host;
	
	VisibilityToggleTask(Audio113343 host)
	{
		this.host = host;
	}
	
	@Override
	public final void run()
	{
		if ( host.timeCurrentView != null )
		{
			if ( host.debugLogging )
			{
				host.timeCurrentView.setVisibility( View.VISIBLE );
			}
			else
			{
				host.timeCurrentView.setVisibility( View.INVISIBLE );
			}
			host.debugLogging = !host.debugLogging;
		}
	}
}
