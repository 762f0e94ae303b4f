/*
 * Clears the host's showingTrackInfo flag on any dialog button click; which button was pressed is
 * ignored.
 */
package com.mivoro.KicauTengkekButo;

import android.content.DialogInterface;

/**
 * Dialog dismiss listener.
 *
 */
final class SecondaryDialogClickListener implements DialogInterface.OnClickListener
{
	final Audio113344 host;
	
	SecondaryDialogClickListener(Audio113344 host)
	{
		this.host = host;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		host.showingTrackInfo = false;
	}
}
