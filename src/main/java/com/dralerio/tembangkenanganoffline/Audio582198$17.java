package com.dralerio.tembangkenanganoffline;

final class Audio582198$17 implements InfoCallback {
    final Audio582198 activity;
    final AudioItem item;

    Audio582198$17(Audio582198 audio582198, AudioItem audioItem) {
        this.activity = audio582198;
        this.item = audioItem;
    }

    /**
     * Swaps dialog 3 for dialog 2 once track info arrives; a null trackInfo still shows the dialog
     * with blank artist, album and year.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.unregisterForMediaStationUpdates();
        this.activity.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // Fields are set before updateTrackInfo and showDialog so both read the new values.
        this.activity.dynamicStationProperties();
        this.activity.showingTrackInfo = true;
        this.activity.updateTrackInfo();
        this.activity.showDialog(2);
    }
}
