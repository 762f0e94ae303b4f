package com.mivoro.KicauTengkekButo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver that does nothing on a cache broadcast.
 */
public class Audio113347$AudioCacheServiceReceiver extends BroadcastReceiver
{
    Audio113347 activity;

        @Override
        public void onReceive(Context context, Intent intent) 
        {
        }
    }
