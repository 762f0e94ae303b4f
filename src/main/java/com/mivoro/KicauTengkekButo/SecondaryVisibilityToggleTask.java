/*
 * Each run shows currentTimeView if host.dirty is set and hides it otherwise, then inverts dirty;
 * run repeatedly, this makes the view blink. A null view is skipped.
 */
package com.mivoro.KicauTengkekButo;

import android.view.View;

/**
 * Control visibility.
 *
 */
final class SecondaryVisibilityToggleTask implements Runnable
{
	final Audio113344 host;
	
	SecondaryVisibilityToggleTask(Audio113344 host)
	{
		this.host = host;
	}
	
	@Override
	public final void run()
	{
		if ( host.currentTimeView != null )
		{
			if ( host.dirty )
			{
				host.currentTimeView.setVisibility( View.VISIBLE );
			}
			else
			{
				host.currentTimeView.setVisibility( View.INVISIBLE );
			}
			host.dirty = !host.dirty;
		}
	}
}
