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
final class DialogClickListener implements DialogInterface.OnClickListener
{
	final Audio113343 host;
	
	DialogClickListener(Audio113343 host)
	{
		this.host = host;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		host.showingTrackInfo = false;
	}
}
