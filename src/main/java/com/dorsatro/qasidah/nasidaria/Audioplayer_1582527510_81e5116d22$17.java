package com.dorsatro.qasidah.nasidaria;

final class Audioplayer_1582527510_81e5116d22$17 implements TrackInfoCallback {
    final Audioplayer_1582527510_81e5116d22 outer;
    final AudioItem item;

    Audioplayer_1582527510_81e5116d22$17(Audioplayer_1582527510_81e5116d22 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    final public void onTrackInfo(final TrackInfo trackInfo) {
        outer.removeDialog(3);

        outer.finishTrackInfoLookup();

        outer.infoTitle = item.title;
        if (trackInfo != null) {
            outer.infoArtist = trackInfo.artist;
            outer.infoAlbum = trackInfo.album;
            outer.infoGenre = trackInfo.genre;
        } else {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
        }
        outer.infoComment = "";
        outer.infoPath = item.path;

        outer.applyTrackInfo();

        // Set before showDialog(2), so the dialog sees the filled-in fields.
        outer.trackInfoReady = true;

        outer.prepareTrackInfoDialog();
        outer.showDialog(2);
    }
}
