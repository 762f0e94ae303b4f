/*
 * Receives the ringtone service's result broadcasts and sorts each by action into a success or an
 * error flag, both local to the call; any other action leaves both false.
 */
package com.mivoro.KicauTengkekButo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio113344$SetRingtoneReceiver extends BroadcastReceiver {
    /**
     * The activity passed in when onStart registers this receiver.
     */
    final Audio113344 audio;
    
    public Audio113344$SetRingtoneReceiver(Audio113344 activity) {
        super();
        audio = activity;
    }
    
    public void onReceive(Context context, Intent intent) {
        boolean success = false;
        boolean error = false;
        String action = intent.getAction();
        if ("com.mivoro.KicauTengkekButo.SetRingtoneService.RINGTONE_SET".equals(action)) {
            success = true;
        }
        else if ("com.mivoro.KicauTengkekButo.SetRingtoneService.ERROR".equals(action)) {
            error = true;
        }
    }

}
