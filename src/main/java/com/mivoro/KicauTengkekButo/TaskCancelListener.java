/*
 * When the loading dialog is cancelled, cancels pendingLoader with interruption. It then clears
 * the load task and pending item through the activity's helpers and removes dialog 3. With no
 * loader, it does nothing.
 */
package com.mivoro.KicauTengkekButo;

import android.content.DialogInterface;

final class TaskCancelListener implements DialogInterface.OnCancelListener {
   final Audio113347 activity;

   TaskCancelListener(Audio113347 activity) {
      this.activity = activity;
   }

   public final void onCancel(DialogInterface dialog) {
      if(this.activity.pendingLoader != null) {
         this.activity.pendingLoader.cancel(true);
         Audio113347.clearLoadTask(this.activity);
         Audio113347.clearPendingItem(this.activity);
         this.activity.removeDialog(3);
      }

   }
}
