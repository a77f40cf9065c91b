package com.dralerio.tembangkenanganoffline;

/**
 * Delete callback used after a merged cache file is removed. The result is ignored, so a failed
 * deletion goes unreported.
 */
final class AudioCacheService$2 implements FileDeleteTask.FileDeleteCallback
{
    final AudioCacheService service;
    final String absolutePath;

    AudioCacheService$2(AudioCacheService service, String s) {
        this.service = service;
        absolutePath = s;
    }

    /**
     * Does nothing with the result. The not-found flag set by the receiver already stops the file
     * being loaded again.
     */
    @Override
    public void onDeleteResult(boolean flag)
    {
    }
}
