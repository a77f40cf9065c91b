package com.dralerio.tembangkenanganoffline;

import android.widget.Toast;

final class UnableToGetInfoRunnable implements Runnable {
  final Audio596821 owner;

  UnableToGetInfoRunnable(Audio596821 _owner) {
    owner =_owner;
  }

  @Override
  public final void run() {
    // Dialog 3 is removed before the toast so it does not stay open after the lookup fails.
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
