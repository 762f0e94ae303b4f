/*
 * Receiver holding an Audio113338 field; onReceive only copies that field into a local variable
 * and changes no state.
 */
package com.mivoro.KicauTengkekButo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio113338$AudioCacheServiceReceiver extends BroadcastReceiver
{
	Audio113338 activity;
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		Audio113338 activity = this.activity;
	}

}
