package com.dorsatro.qasidah.nasidaria;

/**
 * The fallback when no track info is available. Every field except title and url is emptied before
 * dialog 2 is shown.
 */
final class Audioplayer_1582528998_38a7788109$18 implements Runnable {
   final Audioplayer activity;
   final AudioItem audioItem;

   Audioplayer_1582528998_38a7788109$18(Audioplayer activity, AudioItem item) {
      this.activity = activity;
      this.audioItem = item;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      this.activity.hideProgress();
      this.activity.updateControls();
      this.activity.trackTitle = this.audioItem.title;
      this.activity.trackArtist = "";
      this.activity.trackAlbum = "";
      this.activity.trackGenre = "";
      this.activity.trackComment = "";
      this.activity.trackUrl = this.audioItem.url;
      this.activity.refreshTrackInfo();
      this.activity.trackInfoReady = true;
      this.activity.showDialog(2);
   }
}
