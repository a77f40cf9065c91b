package com.dralerio.tembangkenanganoffline;

final class Audio628253$18 implements Runnable
{
   final Audio628253 audio;
   final AudioItem item;

   Audio628253$18(final Audio628253 audio, final AudioItem item) { this.audio = audio; this.item = item; }
   
   @Override
   public final void run() {
      this.audio.removeDialog(3);
      Audio628253.clearPendingInfo(this.audio);
      
      // The dialog is prepared before the fields are filled; refreshTrackInfoViews afterwards puts
      // the values into the views.
      Audio628253.prepareInfoDialog(this.audio);
      this.audio.trackInfoTitle = this.item.title;
      // The fallback path always shows only the item's title and description, with every other
      // field empty.
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoDescription = this.item.description;
      
      Audio628253.refreshTrackInfoViews(this.audio);
      
      this.audio.showingTrackInfo = true;
      this.audio.showDialog(2);
   }

}
