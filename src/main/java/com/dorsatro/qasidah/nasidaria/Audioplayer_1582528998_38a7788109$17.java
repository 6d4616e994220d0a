package com.dorsatro.qasidah.nasidaria;

/**
 * Closes dialog 3 and fills the activity's info fields before showing dialog 2.
 */
final class Audioplayer_1582528998_38a7788109$17 implements TrackInfoCallback {
   final Audioplayer activity;
   final AudioItem audioItem;

   Audioplayer_1582528998_38a7788109$17(Audioplayer activity, AudioItem item) {
      this.activity = activity;
      this.audioItem = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      this.activity.removeDialog(3);
      this.activity.hideProgress();
      this.activity.trackTitle = this.audioItem.title;
      // A null trackInfo leaves artist, album and genre empty. The comment field is always cleared.
      if(trackInfo != null) {
         this.activity.trackArtist = trackInfo.artist;
         this.activity.trackAlbum = trackInfo.album;
         this.activity.trackGenre = trackInfo.genre;
      } else {
         this.activity.trackArtist = "";
         this.activity.trackAlbum = "";
         this.activity.trackGenre = "";
      }

      this.activity.trackComment = "";
      this.activity.trackUrl = this.audioItem.url;
      this.activity.refreshTrackInfo();
      this.activity.trackInfoReady = true;
      this.activity.updateControls();
      this.activity.showDialog(2);
   }
}
