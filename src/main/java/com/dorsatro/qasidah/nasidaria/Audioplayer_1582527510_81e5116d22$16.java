package com.dorsatro.qasidah.nasidaria;

/**
 * Listener tied to a single AudioItem, so each download result is matched to the item that started
 * it.
 */
final class Audioplayer_1582527510_81e5116d22$16 implements Downloader.DownloadListener {
    final Audioplayer outer;
    final AudioItem item;

    Audioplayer_1582527510_81e5116d22$16(Audioplayer outer, AudioItem cue) {
        this.outer = outer;
        this.item = cue;
    }

    @Override
    final public void onResult(DownloadResult downloadResult)
    {
        outer.handleDownloadResult(item, downloadResult);
    }

    /**
     * Any other error code is dropped with no action and no callback to outer.
     */
    @Override
    final public void onStatus(String url, int errorCode)
    {
        /* Remember the address that failed with one of these error codes */
        if(errorCode == -3 || errorCode == -1)
        {
            outer.downloadErrorMessage = url;
        }
    }
}
