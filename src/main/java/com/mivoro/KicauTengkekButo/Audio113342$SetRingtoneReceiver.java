/*
 * Listens for the ringtone service's success and error broadcasts and takes no action on either.
 * The reference to the audio screen is stored but not read here.
 */
package com.mivoro.KicauTengkekButo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio113342$SetRingtoneReceiver extends BroadcastReceiver
{
    final Audio113342 activity;

    public Audio113342$SetRingtoneReceiver(Audio113342 activity)
    {
        super();
        this.activity = activity;
    }
    
	@Override
	public void onReceive(Context context, Intent intent)
	{
        String action = intent.getAction();

        if ("com.mivoro.KicauTengkekButo.SetRingtoneService.RINGTONE_SET".equals(action))
        {
        	// nothing to do
        }
        else if ("com.mivoro.KicauTengkekButo.SetRingtoneService.ERROR".equals(action))
        {
        	// nothing to do
        }
	}
	
}
