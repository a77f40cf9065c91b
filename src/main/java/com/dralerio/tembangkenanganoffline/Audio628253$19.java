package com.dralerio.tembangkenanganoffline;

import android.widget.Toast;

final class Audio628253$19 implements Runnable
{
   final Audio628253 audio;

   Audio628253$19(final Audio628253 audio) { this.audio = audio; }
   
   @Override
   public final void run() {
      this.audio.removeDialog(3);
      // Dialog 3 is removed before the toast, so nothing stays pending when the track info cannot
      // be fetched.
      Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }

}
