package com.dralerio.tembangkenanganoffline;

final class Audio628253$16 implements LiveStreamInfoTask.Listener
{
   final Audio628253 audio;
   final AudioItem item;

   Audio628253$16(final Audio628253 audio, final AudioItem item) { this.audio = audio; this.item = item; }
   
   @Override
   public final void onMetadataResult(final MetadataResult result) {
      Audio628253.showTrackInfo(this.audio, this.item, result);
   }
   
   @Override
   public final void onFetchResult(final String html, final int origin) {
      // Only results whose origin is -3 or -1 are kept as the last info HTML; other origins are
      // dropped.
      if (origin == -3 || origin == -1) {
         this.audio.lastInfoHtml = html;
      }
   }

}
