package com.dralerio.tembangkenanganoffline;

final class MetadataListener implements LiveStreamInfoTask.Listener {
  final Audio596821 owner;
  private final AudioItem item;

  MetadataListener(Audio596821 _owner, AudioItem audioItem) {
    owner =_owner;
    item =  audioItem;
  }

  @Override
  public final void onMetadata(MetadataResult result) {
    // The item is captured at construction, so the metadata belongs to the item that started the
    // request even if playback has moved on.
    owner.onStreamMetadata(item, result);
  }

  @Override
  public final void onError(String url, int error) {
    // Only the error codes -3 and -1 record the url; other errors are ignored.
    if(error == -3 || error == -1)
      owner.lastBadHtml = url;
  }
}
