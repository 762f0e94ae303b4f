/*
 * Broadcast receiver for the cache service that keeps a package-visible reference to the activity;
 * its receive callback only copies that reference into a local.
 */
package com.mivoro.KicauTengkekButo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio113344$AudioCacheServiceReceiver
    extends BroadcastReceiver
{
    Audio113344 audio;

    public void onReceive(Context context, Intent intent)
    {
        Audio113344 activity = audio;
    }

    public Audio113344$AudioCacheServiceReceiver()
    {
        super();
    }
}
