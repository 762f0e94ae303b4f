/*
 * Receiver that the activity registers for the ringtone service's RINGTONE_SET and ERROR
 * broadcasts. It holds the activity reference, but its handler makes no UI change for either
 * action.
 */
package com.mivoro.KicauTengkekButo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Broadcast receiver for status notifications
 * from the SetRingtoneService.
 */
public class Audio113348$SetRingtoneReceiver extends BroadcastReceiver {

final Audio113348 activity;

public Audio113348$SetRingtoneReceiver(Audio113348 activity) {
	this.activity = activity;
}

@Override
public void onReceive(Context context, Intent intent) {
	String action = intent.getAction();
	if (! "com.mivoro.KicauTengkekButo.SetRingtoneService.RINGTONE_SET".equals(action)) {
		if ("com.mivoro.KicauTengkekButo.SetRingtoneService.ERROR".equals(action)) {
		}
	}
}
}
