package com.dralerio.tembangkenanganoffline;

final class Audio628253$17 implements InfoCallback
{
   final Audio628253 audio;
   final AudioItem item;

   Audio628253$17(final Audio628253 audio, final AudioItem item) { this.audio = audio; this.item = item; }
   
   @Override
   public final void onTrackInfo(final TrackInfo info) {
      // Removes dialog 3 before showing dialog 2, so the two are never shown together.
      this.audio.removeDialog(3);
      Audio628253.clearPendingInfo(this.audio);
      
      this.audio.trackInfoTitle = this.item.title;
      
      // A null info still opens the dialog, with empty artist, album and year in place of missing
      // data.
      if (info != null) {
         this.audio.trackInfoArtist = info.artist;
         this.audio.trackInfoAlbum = info.album;
         this.audio.trackInfoYear = info.year;
      }
      else {
         this.audio.trackInfoArtist = "";
         this.audio.trackInfoAlbum = "";
         this.audio.trackInfoYear = "";
      }
      
      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoDescription = this.item.description;
      
      Audio628253.refreshTrackInfoViews(this.audio);
      
      this.audio.showingTrackInfo = true;
      Audio628253.prepareInfoDialog(this.audio);
      this.audio.showDialog(2);
   }

}
