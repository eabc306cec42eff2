package com.ixlerel.dev529291.app899475;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast; the info dialog is not opened.
 */
final class Audioplayer_1598986638_c82ed38905$19 implements Runnable {
    final Audioplayer_1598986638_c82ed38905 owner;

    Audioplayer_1598986638_c82ed38905$19(Audioplayer_1598986638_c82ed38905 audioplayer_1598986638_c82ed38905) {
        this.owner = audioplayer_1598986638_c82ed38905;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
