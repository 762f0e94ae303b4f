/*
 * Clears the host's showingTrackInfo flag when the dialog it is attached to is cancelled, for
 * example by the back key.
 */
package com.mivoro.KicauTengkekButo;

import android.content.DialogInterface;

/**
 * Dialog dismiss listener.
 *
 */
final class SecondaryDialogCancelListener implements DialogInterface.OnCancelListener
{
	final Audio113344 host;
	
	SecondaryDialogCancelListener(Audio113344 host)
	{
		this.host = host;
	}
	
	@Override
	public final void onCancel(DialogInterface dialog)
	{
		host.showingTrackInfo = false;
	}
}
