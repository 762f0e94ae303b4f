/*
 * On cancelling the load dialog, cancels host.infoLoadTask, clears it and pendingTrackItem, and
 * removes dialog 3; with no task set, nothing happens, dialog removal included.
 */
package com.mivoro.KicauTengkekButo;

import android.content.DialogInterface;

/**
 * Handle dismissal of load dialog.
 *
 */
final class LoadCancelListener implements DialogInterface.OnCancelListener
{
	final Audio113343 host;
	
	LoadCancelListener(Audio113343 host)
	{
		this.host = host;
	}
	
	@Override
	public final void onCancel(DialogInterface dialog)
	{
		if ( host.infoLoadTask != null )
		{
			host.infoLoadTask.cancel( true );

			host.infoLoadTask = null;
			host.pendingTrackItem = null;
				
			host.removeDialog( 3 );
		}
	}
}
