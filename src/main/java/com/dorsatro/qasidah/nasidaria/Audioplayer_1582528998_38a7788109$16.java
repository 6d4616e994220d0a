package com.dorsatro.qasidah.nasidaria;

/**
 * Passes download completion to the activity. Progress text is kept only for codes -3 and -1;
 * other codes are ignored.
 */
final class Audioplayer_1582528998_38a7788109$16 implements Downloader.DownloadListener {
   final Audioplayer activity;
   final AudioItem audioItem;

   Audioplayer_1582528998_38a7788109$16(Audioplayer activity, AudioItem item) {
      this.activity = activity;
      this.audioItem = item;
   }

   @Override
   public final void onResult(DownloadResult downloadResult) {
      this.activity.handleDownloadResult(this.audioItem, downloadResult);
   }

   @Override
   public final void onStatus(String progressValue, int progressCode) {
      if(progressCode == -3 || progressCode == -1) {
         this.activity.downloadErrorMessage = progressValue;
      }

   }
}
