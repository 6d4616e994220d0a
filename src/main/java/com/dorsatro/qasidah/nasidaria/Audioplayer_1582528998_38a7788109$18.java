package com.dorsatro.qasidah.nasidaria;

/**
 * The fallback when no track info is available. Every field except title and url is emptied before
 * dialog 2 is shown.
 */
final class Audioplayer_1582528998_38a7788109$18 implements Runnable {
   final Audioplayer_1582528998_38a7788109 activity;
   final AudioItem audioItem;

   Audioplayer_1582528998_38a7788109$18(Audioplayer_1582528998_38a7788109 activity, AudioItem item) {
      this.activity = activity;
      this.audioItem = item;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      Audioplayer_1582528998_38a7788109.access$5300(this.activity);
      Audioplayer_1582528998_38a7788109.access$5500(this.activity);
      this.activity.infoTitle = this.audioItem.title;
      this.activity.infoArtist = "";
      this.activity.infoAlbum = "";
      this.activity.infoYear = "";
      this.activity.infoComment = "";
      this.activity.infoUrl = this.audioItem.url;
      Audioplayer_1582528998_38a7788109.access$5100(this.activity);
      this.activity.showTrackInfo = true;
      this.activity.showDialog(2);
   }
}
