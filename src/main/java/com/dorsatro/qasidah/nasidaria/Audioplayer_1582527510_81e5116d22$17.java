package com.dorsatro.qasidah.nasidaria;

final class Audioplayer_1582527510_81e5116d22$17 implements TrackInfoCallback {
    final Audioplayer outer;
    final AudioItem item;

    Audioplayer_1582527510_81e5116d22$17(Audioplayer outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    final public void onTrackInfo(final TrackInfo trackInfo) {
        outer.removeDialog(3);

        outer.hideProgress();

        outer.trackTitle = item.title;
        if (trackInfo != null) {
            outer.trackArtist = trackInfo.artist;
            outer.trackAlbum = trackInfo.album;
            outer.trackGenre = trackInfo.genre;
        } else {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackGenre = "";
        }
        outer.trackComment = "";
        outer.trackUrl = item.path;

        outer.refreshTrackInfo();

        // Set before showDialog(2), so the dialog sees the filled-in fields.
        outer.trackInfoReady = true;

        outer.updateControls();
        outer.showDialog(2);
    }
}
