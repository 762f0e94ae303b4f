/*
 * Receives SetRingtoneService result broadcasts for the Audio113343 screen. Its onReceive compares
 * the action with the RINGTONE_SET and ERROR action names and changes nothing on the screen.
 */
package com.mivoro.KicauTengkekButo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio113343$SetRingtoneReceiver extends BroadcastReceiver {
    final Audio113343 activity;

    public Audio113343$SetRingtoneReceiver(Audio113343 ac) {
        activity = ac;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (!"com.mivoro.KicauTengkekButo.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.mivoro.KicauTengkekButo.SetRingtoneService.ERROR".equals(action);
        }
    }
}
