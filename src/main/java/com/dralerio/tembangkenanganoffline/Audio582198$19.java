package com.dralerio.tembangkenanganoffline;

import android.widget.Toast;

/**
 * Failure path: closes dialog 3 and shows a long toast (duration 1 is Toast.LENGTH_LONG).
 */
final class Audio582198$19 implements Runnable {
    final Audio582198 activity;

    Audio582198$19(Audio582198 audio582198) {
        this.activity = audio582198;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
