/*
 * Scrolls the given ScrollView to x 0 and the activity's trackInfoScrollY, putting the track info
 * back at its remembered vertical position when posted.
 */
package com.mivoro.KicauTengkekButo;

import android.widget.ScrollView;

final class ScrollToPositionTask3 implements Runnable {
   final Audio113347 activity;
   final ScrollView scrollView;

   ScrollToPositionTask3(Audio113347 activity, ScrollView scrollView) {
      this.activity = activity;
      this.scrollView = scrollView;
   }

   public final void run() {
      this.scrollView.scrollTo(0, this.activity.trackInfoScrollY);
   }
}
