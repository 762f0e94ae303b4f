/*
 * Resets the activity's showingTrackInfo flag when a dialog is cancelled, for example by the back
 * key, so the info dialog is no longer treated as open.
 */
package com.mivoro.KicauTengkekButo;

import android.content.DialogInterface;

final class DialogCancelFlagListener implements DialogInterface.OnCancelListener {
   final Audio113348 activity;

   DialogCancelFlagListener(Audio113348 activity) {
      this.activity = activity;
   }

   public final void onCancel(DialogInterface dialog) {
      this.activity.showingTrackInfo = false;
   }
}
