package com.dralerio.tembangkenanganoffline;

/**
 * Fallback that shows dialog 2 with only the item's title and description.
 */
final class Audio582198$18 implements Runnable {
    final Audio582198 activity;
    final AudioItem item;

    Audio582198$18(Audio582198 audio582198, AudioItem audioItem) {
        this.activity = audio582198;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.unregisterForMediaStationUpdates();
        // Called here before the fields below are filled, so it sees the values left from before.
        this.activity.updateTrackInfo();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.dynamicStationProperties();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
