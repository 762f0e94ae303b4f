/*
 * Broadcast receiver tied to an Audio113339 activity through its field; onReceive takes no action
 * on any intent.
 */
package com.mivoro.KicauTengkekButo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio113339$AudioCacheServiceReceiver extends BroadcastReceiver {
    Audio113339 activity;

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
