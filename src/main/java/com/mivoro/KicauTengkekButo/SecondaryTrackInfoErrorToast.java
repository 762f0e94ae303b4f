/*
 * Removes dialog 3 and shows unable_to_get_track_info as a long toast; pendingTrack and loadTask
 * are left as they were.
 */
package com.mivoro.KicauTengkekButo;

import android.widget.Toast;

/**
 * Handle track info load failure.
 *
 */
final class SecondaryTrackInfoErrorToast implements Runnable
{
	final Audio113344 host;
	
	SecondaryTrackInfoErrorToast(Audio113344 host)
	{
		this.host = host;
	}
	
	@Override
	public final void run()
	{
		host.removeDialog( 3 );
		
		Toast
			.makeText( host, R.string.unable_to_get_track_info, Toast.LENGTH_LONG )
			.show();
	}
}
