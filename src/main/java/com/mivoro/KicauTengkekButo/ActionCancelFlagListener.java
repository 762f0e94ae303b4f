/*
 * Clears the activity's showingTrackInfo flag when a dialog is cancelled, so the track info dialog
 * no longer counts as showing.
 */
package com.mivoro.KicauTengkekButo;

import android.content.DialogInterface;

final class ActionCancelFlagListener implements DialogInterface.OnCancelListener {
   final Audio113347 activity;

   ActionCancelFlagListener(Audio113347 activity) {
      this.activity = activity;
   }

   public final void onCancel(DialogInterface dialog) {
      this.activity.showingTrackInfo = false;
   }
}
