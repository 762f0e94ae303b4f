/*
 * Receiver that keeps a reference to the activity, but on each broadcast it only copies that
 * reference into a local variable.
 */
package com.mivoro.KicauTengkekButo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio113345$AudioCacheServiceReceiver
        extends BroadcastReceiver
{
    Audio113345 activity;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Audio113345 activity = this.activity;
    }
}
