/*
 * Scrolls the given ScrollView to x 0 and the activity's stored trackInfoScrollY, restoring the
 * remembered vertical position of the track info when run.
 */
package com.mivoro.KicauTengkekButo;

import android.widget.ScrollView;

final class ScrollToOffsetTask implements Runnable {
   final Audio113348 activity;
   final ScrollView scrollView;

   ScrollToOffsetTask(Audio113348 activity, ScrollView scrollView) {
      this.activity = activity;
      this.scrollView = scrollView;
   }

   public final void run() {
      this.scrollView.scrollTo(0, this.activity.trackInfoScrollY);
   }
}
