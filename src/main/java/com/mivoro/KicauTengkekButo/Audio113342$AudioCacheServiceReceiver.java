/*
 * An empty broadcast receiver: it keeps a reference to the audio screen but takes no action on any
 * broadcast.
 */
package com.mivoro.KicauTengkekButo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio113342$AudioCacheServiceReceiver extends BroadcastReceiver
{
	Audio113342 activity;

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// nothing to do
	}
}
