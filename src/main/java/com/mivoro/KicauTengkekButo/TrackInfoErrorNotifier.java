/*
 * Closes dialog 3 and shows a long toast saying the track info could not be retrieved. Pending
 * load fields are left untouched.
 */
package com.mivoro.KicauTengkekButo;

import android.widget.Toast;

final class TrackInfoErrorNotifier implements Runnable {
   final Audio113348 activity;

   TrackInfoErrorNotifier(Audio113348 activity) {
      this.activity = activity;
   }

   public final void run() {
      this.activity.removeDialog(3);
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
