package com.dralerio.tembangkenanganoffline;

final class TrackInfoReadyRunnable implements Runnable {
    final Audio597120 owner;
    final AudioItem item;

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio597120.clearTrackInfo(owner);
        Audio597120.prepareTrackInfoDialog(owner);
        owner.trackTitle = item.title;
        owner.trackAlbum = "";
        owner.trackArtist = "";
        owner.trackYear = "";
        owner.trackComment = "";
        owner.trackSource = item.source;
        Audio597120.refreshTrackInfoView(owner);
        owner.trackInfoShown = true;
        owner.showDialog(2);
    }

    TrackInfoReadyRunnable(Audio597120 context, AudioItem item) {
        this.owner = context;
        this.item = item;
    }
}
