package com.dralerio.tembangkenanganoffline;

final class AlbumInfoLoadedListener implements InfoCallback {
    final Audio597120 owner;
    final AudioItem item;

    @Override
    public final void onInfo(TrackInfo trackInfo) {
        // Dialog 3 is dismissed before dialog 2 is shown; with no track info, album, artist and
        // year are set to empty strings so values from a previous track do not carry over.
        owner.removeDialog(3);
        Audio597120.clearTrackInfo(owner);
        owner.trackTitle = item.title;

        if (trackInfo != null) {
            owner.trackAlbum = trackInfo.album;
            owner.trackArtist = trackInfo.artist;
            owner.trackYear = trackInfo.year;
        } else {
            owner.trackAlbum = "";
            owner.trackArtist = "";
            owner.trackYear = "";
        }
        owner.trackComment = "";
        owner.trackSource = item.source;
        Audio597120.refreshTrackInfoView(owner);
        owner.trackInfoShown = true;
        // The dialog is prepared after the fields are filled, unlike TrackInfoReadyRunnable, which
        // prepares it before.
        Audio597120.prepareTrackInfoDialog(owner);
        owner.showDialog(2);
    }

    AlbumInfoLoadedListener(Audio597120 context, AudioItem item) {
        this.owner = context;
        this.item = item;
    }
}
