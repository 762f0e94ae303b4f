/*
 * On cancelling the loading dialog, interrupts the running track-load task, clears it and the
 * pending item, and removes dialog 3. With no task running, it does nothing.
 */
package com.mivoro.KicauTengkekButo;

import android.content.DialogInterface;

final class TaskCancelDialogListener implements DialogInterface.OnCancelListener {
   final Audio113348 activity;

   TaskCancelDialogListener(Audio113348 activity) {
      this.activity = activity;
   }

   public final void onCancel(DialogInterface dialog) {
      if(this.activity.trackLoadTask != null) {
         this.activity.trackLoadTask.cancel(true);
         this.activity.trackLoadTask = null;
         this.activity.pendingItem = null;
         this.activity.removeDialog(3);
      }

   }
}
