package com.dralerio.tembangkenanganoffline;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio597120 owner;

    @Override
    public final void run() {
        // Dialog 3 is dismissed first so that it does not stay open behind the error toast.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    TrackInfoErrorRunnable(Audio597120 context) {
        this.owner = context;
    }
}
