package com.dorsatro.qasidah.nasidaria;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast; a duration of 1 is Toast.LENGTH_LONG.
 */
final class Audioplayer_1582528998_38a7788109$19 implements Runnable {
   final Audioplayer activity;

   Audioplayer_1582528998_38a7788109$19(Audioplayer activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
   }
}
