package com.dorsatro.qasidah.nasidaria;

import android.widget.Toast;

final class Audioplayer_1582527510_81e5116d22$19 implements Runnable {
    final Audioplayer outer;

    Audioplayer_1582527510_81e5116d22$19(Audioplayer outer) {
        this.outer = outer;
    }

    /**
     * Only closes dialog 3 and shows a toast. The info fields and trackInfoReady are left
     * unchanged.
     */
    @Override
    final public void run()
    {
        outer.removeDialog(3);

        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
