/*
 * Receives results from the ringtone service for the activity. It compares the action with the set
 * and error names, but neither outcome changes any state.
 */
package com.mivoro.KicauTengkekButo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio113345$SetRingtoneReceiver
        extends BroadcastReceiver
{
    final Audio113345 activity;

    public Audio113345$SetRingtoneReceiver(Audio113345 activity)
    {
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
