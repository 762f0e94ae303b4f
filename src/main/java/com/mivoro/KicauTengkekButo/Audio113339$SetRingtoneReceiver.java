/*
 * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts for the activity that
 * registers it in onStart; onReceive reads the action but changes no state and shows nothing.
 */
package com.mivoro.KicauTengkekButo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio113339$SetRingtoneReceiver extends BroadcastReceiver {
   final Audio113339 activity;

   public Audio113339$SetRingtoneReceiver(Audio113339 activity) {
      this.activity = activity;
   }

   @Override
   public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if(!"com.mivoro.KicauTengkekButo.SetRingtoneService.RINGTONE_SET".equals(action)) {
         "com.mivoro.KicauTengkekButo.SetRingtoneService.ERROR".equals(action);
      }

   }
}
