/*
 * Broadcast receiver that holds an Audio113343 reference. Its onReceive only copies that reference
 * into a local variable and does nothing with the intent.
 */
package com.mivoro.KicauTengkekButo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio113343$AudioCacheServiceReceiver extends BroadcastReceiver {
    Audio113343 activity;

    @Override
    public void onReceive(Context context, Intent intent) {
        Audio113343 activity = this.activity;
    }

}
