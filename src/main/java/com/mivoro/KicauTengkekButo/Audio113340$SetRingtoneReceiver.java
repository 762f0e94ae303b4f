/*
 * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts while Audio113340 is started;
 * onReceive only compares the action and changes no state.
 */
package com.mivoro.KicauTengkekButo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio113340$SetRingtoneReceiver
extends BroadcastReceiver
{
	/**
	 * The screen that registers this receiver in onStart and unregisters it in onStop.
	 */
	final Audio113340 activity;
	
	public Audio113340$SetRingtoneReceiver(Audio113340 activity)
	{
		super();
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		if (!"com.mivoro.KicauTengkekButo.SetRingtoneService.RINGTONE_SET".equals(action))
		{
			"com.mivoro.KicauTengkekButo.SetRingtoneService.ERROR".equals(action);
		}
	}
}
