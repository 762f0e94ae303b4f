/*
 * Broadcast receiver that keeps a reference to the activity; its onReceive handler takes no action
 * on incoming intents.
 */
package com.mivoro.KicauTengkekButo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio113348$AudioCacheServiceReceiver extends BroadcastReceiver {
	
	Audio113348 activity;
	
	@Override
	public void onReceive(Context context, Intent intent) {
	}

}
