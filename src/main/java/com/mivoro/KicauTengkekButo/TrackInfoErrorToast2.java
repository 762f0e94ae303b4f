/*
 * Closes dialog 3 and shows a long toast reporting that track info could not be retrieved. No
 * other activity state changes.
 */
package com.mivoro.KicauTengkekButo;

import android.widget.Toast;

final class TrackInfoErrorToast2 implements Runnable {
   final Audio113347 activity;

   TrackInfoErrorToast2(Audio113347 activity) {
      this.activity = activity;
   }

   public final void run() {
      this.activity.removeDialog(3);
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
