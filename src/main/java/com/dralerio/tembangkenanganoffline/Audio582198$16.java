package com.dralerio.tembangkenanganoffline;

/**
 * Metadata listener tied to one activity and one track item.
 */
final class Audio582198$16 implements MetadataFetcher.Listener {
    final Audio582198 activity;
    final AudioItem item;

    Audio582198$16(Audio582198 audio582198, AudioItem audioItem) {
        this.activity = audio582198;
        this.item = audioItem;
    }

    @Override
    public final void onResult(MetadataResult result) {
        this.activity.showTrackInfo(this.item, result);
    }

    @Override
    public final void onStatus(String url, int bufferSize) {
        // Only the codes -3 and -1 record the url as lastBadHtml; other values are ignored.
        if (bufferSize == -3 || bufferSize == -1) {
            this.activity.lastBadHtml = url;
        }
    }
}
