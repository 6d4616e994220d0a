package com.dorsatro.qasidah.nasidaria;

final class Audioplayer_1582527510_81e5116d22$18 implements Runnable {
    final Audioplayer outer;
    final AudioItem item;

    Audioplayer_1582527510_81e5116d22$18(Audioplayer outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    /**
     * Fallback with only title and path. Unlike the callback version, updateControls runs
     * before these fields are set.
     */
    @Override
    final public void run() {
        outer.removeDialog(3);

        outer.hideProgress();
        outer.updateControls();

        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackGenre = "";
        outer.trackComment = "";
        outer.trackUrl = item.path;

        outer.refreshTrackInfo();

        outer.trackInfoReady = true;
        outer.showDialog(2);
    }
}
