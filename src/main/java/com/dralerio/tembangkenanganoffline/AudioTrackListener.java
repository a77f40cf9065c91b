package com.dralerio.tembangkenanganoffline;

final class AudioTrackListener implements LiveStreamInfoTask.Listener {
    final Audio597120 owner;
    final AudioItem item;

    @Override
    public final void onMetadataResult(MetadataResult metadataResult) {
        Audio597120.showTrackInfo(owner, item, metadataResult);
    }

    @Override
    public final void onError(String message, int status) {

        // Only statuses -3 and -1 record the message; any other error status is ignored.
        if (status == -3 || status == -1) {
            owner.lastErrorMessage = message;
        }
    }

    AudioTrackListener(Audio597120 context, AudioItem item) {
        this.owner = context;
        this.item = item;
    }
}
