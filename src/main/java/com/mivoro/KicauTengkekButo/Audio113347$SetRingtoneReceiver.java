/*
 * Listens for the ringtone service's success and error broadcasts for the activity and takes no
 * action on either, so setting a sound gives no feedback on this screen beyond what the service
 * itself shows.
 */
package com.mivoro.KicauTengkekButo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio113347$SetRingtoneReceiver extends BroadcastReceiver 
{
	final Audio113347 activity;

	public Audio113347$SetRingtoneReceiver(Audio113347 activity) 
    {
		super();
		this.activity = activity;
	}

    @Override
    public void onReceive(Context context, Intent intent) 
    {
        String action;

        action = intent.getAction();

        if ("com.mivoro.KicauTengkekButo.SetRingtoneService.RINGTONE_SET".equals(action)) 
        {
            // Setting the ringtone is silent.

        } 
        else if ("com.mivoro.KicauTengkekButo.SetRingtoneService.ERROR".equals(action)) 
        {
            // Nothing to do.
        }
    }
}
