/*
 * Resets the activity's showingTrackInfo flag on any dialog button click; the which argument is
 * ignored, so every button closes the info state.
 */
package com.mivoro.KicauTengkekButo;

import android.content.DialogInterface;

final class DialogClickFlagListener implements DialogInterface.OnClickListener {
   final Audio113348 activity;

   DialogClickFlagListener(Audio113348 activity) {
      this.activity = activity;
   }

   public final void onClick(DialogInterface dialog, int which) {
      this.activity.showingTrackInfo = false;
   }
}
