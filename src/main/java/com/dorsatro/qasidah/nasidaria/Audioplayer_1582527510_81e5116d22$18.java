package com.dorsatro.qasidah.nasidaria;

final class Audioplayer_1582527510_81e5116d22$18 implements Runnable {
    final Audioplayer_1582527510_81e5116d22 outer;
    final AudioItem item;

    Audioplayer_1582527510_81e5116d22$18(Audioplayer_1582527510_81e5116d22 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    /**
     * Fallback with only title and path. Unlike the callback version, prepareTrackInfoDialog runs
     * before these fields are set.
     */
    @Override
    final public void run() {
        outer.removeDialog(3);

        outer.finishTrackInfoLookup();
        outer.prepareTrackInfoDialog();

        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
        outer.infoComment = "";
        outer.infoPath = item.path;

        outer.applyTrackInfo();

        outer.trackInfoReady = true;
        outer.showDialog(2);
    }
}
