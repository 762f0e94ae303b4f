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
		if ( host.blinkView != null )
		{
			if ( host.blinkOn )
			{
				host.blinkView.setVisibility( View.VISIBLE );
			}
			else
			{
				host.blinkView.setVisibility( View.INVISIBLE );
			}
			// Flipped only when the view exists, so a null view leaves the phase unchanged.
			host.blinkOn = !host.blinkOn;
		}
	}
}
