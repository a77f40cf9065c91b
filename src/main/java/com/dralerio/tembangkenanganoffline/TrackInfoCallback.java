package com.dralerio.tembangkenanganoffline;

final class TrackInfoCallback implements InfoCallback {
  final Audio596821 owner;
  private final AudioItem item;

  TrackInfoCallback(Audio596821 _owner, AudioItem audioItem) {
    owner =_owner;
    item =  audioItem;
  }

  @Override
  public final void onInfoLoaded(TrackInfo trackInfo) {
    // Dialog 3 is removed before dialog 2 opens, so only one of the two dialogs is shown.
    owner.removeDialog(3);
    owner.showFullTrackInfo();
    owner.trackInfoTitle = item.title;
    if(trackInfo != null) {
      owner.trackInfoArtist = trackInfo.artist;
      owner.trackInfoAlbum = trackInfo.album;
      owner.trackInfoYear = trackInfo.year;
    } else {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    // The text is built after every field is set, since it reads them all.
    owner.setTrackInfoText();
    owner.showingTrackInfo = true;
    owner.scheduleShowInfo();
    owner.showDialog(2);
  }
}
