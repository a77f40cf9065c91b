package com.dralerio.tembangkenanganoffline;

final class ShowTrackInfoRunnable implements Runnable {
  final Audio596821 owner;
  private final AudioItem item;

  ShowTrackInfoRunnable(Audio596821 _owner, AudioItem audioItem) {
    owner =_owner;
    item =  audioItem;
  }

  @Override
  public final void run() {
    // Same dialog sequence as TrackInfoCallback but with no lookup, so only title and description
    // are filled.
    owner.removeDialog(3);
    owner.showFullTrackInfo();
    owner.scheduleShowInfo();
      owner.trackInfoTitle = item.title;
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = item.description;
    // The text is built after all fields are assigned.
    owner.setTrackInfoText();
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
