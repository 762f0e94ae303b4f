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
			host.blinkOn = !host.blinkOn;
		}
	}
}
