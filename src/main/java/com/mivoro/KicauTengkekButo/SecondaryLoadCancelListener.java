/*
 * On cancelling the load dialog, cancels host.loadTask, clears it and pendingTrack, and removes
 * dialog 3; with no task set, nothing happens, dialog removal included.
 */
package com.mivoro.KicauTengkekButo;

import android.content.DialogInterface;

/**
 * Handle dismissal of load dialog.
 *
 */
final class SecondaryLoadCancelListener implements DialogInterface.OnCancelListener
{
	final Audio113344 host;
	
	SecondaryLoadCancelListener(Audio113344 host)
	{
		this.host = host;
	}
	
	@Override
	public final void onCancel(DialogInterface dialog)
	{
		if ( host.loadTask != null )
		{
			host.loadTask.cancel( true );

			host.loadTask = null;
			host.pendingTrack = null;
				
			host.removeDialog( 3 );
		}
	}
}
