package com.mivoro.KicauTengkekButo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver whose only action is a call to access$4800.
 */
public class Audio113347$AudioCacheServiceReceiver extends BroadcastReceiver
{
    Audio113347 activity;

        @Override
        public void onReceive(Context context, Intent intent) 
        {
        }
    }
