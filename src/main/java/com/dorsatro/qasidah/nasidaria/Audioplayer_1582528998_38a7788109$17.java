package com.dorsatro.qasidah.nasidaria;

/**
 * Closes dialog 3 and fills the activity's info fields before showing dialog 2.
 */
final class Audioplayer_1582528998_38a7788109$17 implements TrackInfoCallback {
   final Audioplayer_1582528998_38a7788109 activity;
   final AudioItem audioItem;

   Audioplayer_1582528998_38a7788109$17(Audioplayer_1582528998_38a7788109 activity, AudioItem item) {
      this.activity = activity;
      this.audioItem = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      this.activity.removeDialog(3);
      Audioplayer_1582528998_38a7788109.access$5300(this.activity);
      this.activity.infoTitle = this.audioItem.title;
      // A null trackInfo leaves artist, album and year empty. The comment field is always cleared.
      if(trackInfo != null) {
         this.activity.infoArtist = trackInfo.artist;
         this.activity.infoAlbum = trackInfo.album;
         this.activity.infoYear = trackInfo.year;
      } else {
         this.activity.infoArtist = "";
         this.activity.infoAlbum = "";
         this.activity.infoYear = "";
      }

      this.activity.infoComment = "";
      this.activity.infoUrl = this.audioItem.url;
      Audioplayer_1582528998_38a7788109.access$5100(this.activity);
      this.activity.showTrackInfo = true;
      Audioplayer_1582528998_38a7788109.access$5500(this.activity);
      this.activity.showDialog(2);
   }
}
