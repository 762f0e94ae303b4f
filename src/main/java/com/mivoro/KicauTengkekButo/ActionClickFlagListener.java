/*
 * Clears the activity's showingTrackInfo flag when any button of a dialog is clicked; which button
 * it was does not matter.
 */
package com.mivoro.KicauTengkekButo;

import android.content.DialogInterface;

final class ActionClickFlagListener implements DialogInterface.OnClickListener {
   final Audio113347 activity;

   ActionClickFlagListener(Audio113347 activity) {
      this.activity = activity;
   }

   public final void onClick(DialogInterface dialog, int which) {
      this.activity.showingTrackInfo = false;
   }
}
