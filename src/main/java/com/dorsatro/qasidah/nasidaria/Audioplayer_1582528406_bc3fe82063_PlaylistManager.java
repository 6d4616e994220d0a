/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and keeps the current playlist in a static field exposed through static accessors. Each request
 * first records a status in private shared preferences through setStatus, so the static isLoading,
 * isExpanding and isSaving checks can read progress from any context. Each request ends with a
 * local broadcast carrying the filename, the playlist id or the final status. A loaded playlist
 * goes to AudioService.onPlaylistLoaded and then becomes the current one. Expanding builds a new
 * playlist from the current one plus four string-array resources and can then save it, while
 * cancel requests reach onStartCommand on the main thread and flag the running loader or expander.
 */
package com.dorsatro.qasidah.nasidaria;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1582528406_bc3fe82063_PlaylistManager extends IntentService {
   /**
    * Shared by every instance of the service; replaced after a successful load or expand and by
    * setCurrentPlaylist, and read as the base for EXPAND and the source for SAVE.
    */
   private static Playlist playlist = null;
   /**
    * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
    * the main thread to mark it cancelled.
    */
   private volatile Playlist.PlaylistLoader playlistFile;
   private volatile Playlist.PlaylistExpander playlistExpander;
   /**
    * Set only by a CANCEL intent on the main thread and read by the worker between steps of LOAD
    * and EXPAND.
    */
   private volatile boolean cancelled;
   private LocalBroadcastManager broadcastManager;
   /**
    * In-memory copy of the last status passed to setStatus, used to fill the STATUS extra of
    * broadcasts and to keep a running save from being cancelled in onDestroy.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

   public Audioplayer_1582528406_bc3fe82063_PlaylistManager() {
      super("Audioplayer_1582528406_bc3fe82063_PlaylistManager");
   }

   /**
    * The max age of 0 makes loadPlaylist accept the stored playlist however old its timestamp is.
    */
   static Intent createLoadIntent(Context context, String playlistFilename) {
      Intent loadIntent = new Intent("com.dorsatro.qasidah.nasidaria.Audioplayer_1582528406_bc3fe82063.PlaylistManager.action.LOAD", null, context, Audioplayer_1582528406_bc3fe82063_PlaylistManager.class);
      loadIntent.putExtra("com.dorsatro.qasidah.nasidaria.PlaylistManager.extra.FILENAME", playlistFilename);
      loadIntent.putExtra("com.dorsatro.qasidah.nasidaria.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
      return loadIntent;
   }

   /**
    * Returns null, without broadcasting, when the file is missing, unreadable, too old, or the
    * loader reports cancel or error; only the first three change the status. For example, with
    * maxAge 3600000 and a timestamp 1000 ms before now, age is 1000 and the playlist is FRESH. A
    * timestamp later than now gives a negative age, which is STALE unless maxAge is non-positive.
    */
   private Playlist loadPlaylist(String playlistFilename, long maxAge) {
      Playlist loadedPlaylist = null;
      this.playlistFile = new Playlist.PlaylistLoader();
      if(this.playlistFile != null) {
         try {
            long now = System.currentTimeMillis();
            this.playlistFile.load(this, playlistFilename);
            // If the loader was cancelled or flagged an error without throwing, no status is set
            // here, so it stays LOADING from onHandleIntent.
            if(!this.playlistFile.isCancelled() && !this.playlistFile.hasError()) {
               // now is read before load starts, so the time spent loading does not count toward
               // the age.
               long age = now - this.playlistFile.timestamp;
               // A non-positive max age accepts a playlist of any age.
               if(maxAge <= 0L || age >= 0L && age <= maxAge) {
                  loadedPlaylist = this.playlistFile.getPlaylist(this);
                  this.setStatus(PlaylistStatus.FRESH);
                  AudioService.onPlaylistLoaded(loadedPlaylist);
               } else {
                  this.setStatus(PlaylistStatus.STALE);
               }
            }
         } catch (FileNotFoundException e) {
            this.setStatus(PlaylistStatus.NOT_FOUND);
         } catch (IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }

      return loadedPlaylist;
   }

   /**
    * Static so other components can read progress without a service instance; gives UNKNOWN when
    * no status has been stored yet.
    */
   static PlaylistStatus readStatus(ContextWrapper context) {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      // The preferences name must match the one in saveStatus.
      SharedPreferences prefs = context.getSharedPreferences("com.dorsatro.qasidah.nasidaria.Audioplayer_1582528406_bc3fe82063.PlaylistManager", Context.MODE_PRIVATE);
      if(prefs != null && prefs.contains("STATUS")) {
         // valueOf throws IllegalArgumentException if the stored text names no PlaylistStatus
         // constant.
         status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }

      return status;
   }

   public static String getActionPrefix() {
      return "com.dorsatro.qasidah.nasidaria.Audioplayer_1582528406_bc3fe82063.PlaylistManager.";
   }

   static void setCurrentPlaylist(Playlist p) {
      playlist = p;
   }

   /**
    * A null playlist, a null or empty filename, or an IOException during save all end in
    * ERROR_SAVING plus an error broadcast; only a completed save returns early with SAVED and a
    * PLAYLIST_SAVED broadcast.
    */
   private void savePlaylist(Playlist p, String playlistFilename) {
      if(p != null && playlistFilename != null && !"".equals(playlistFilename)) {
         this.setStatus(PlaylistStatus.SAVING);
         this.playlistFile = new Playlist.PlaylistLoader(p);
         if(this.playlistFile == null) {
            return;
         }

         try {
            this.playlistFile.save(this, playlistFilename);
            this.setStatus(PlaylistStatus.SAVED);
            this.broadcastSaved(playlistFilename);
            return;
         } catch (IOException e) {
            e.printStackTrace();
         }
      }

      this.setStatus(PlaylistStatus.ERROR_SAVING);
      this.broadcastError(playlistFilename, null);
   }

   /**
    * Every status change is written through to shared preferences so readStatus in other
    * components sees the same value as the field.
    */
   private void setStatus(PlaylistStatus status) {
      this.status = status;
      this.saveStatus("STATUS", status);
   }

   private void broadcastSaved(String playlistFilename) {
      Intent newIntent = new Intent();
      newIntent.setAction("com.dorsatro.qasidah.nasidaria.Audioplayer_1582528406_bc3fe82063.PlaylistManager.broadcast.PLAYLIST_SAVED");
      newIntent.addCategory(Intent.CATEGORY_DEFAULT);
      newIntent.putExtra("com.dorsatro.qasidah.nasidaria.PlaylistManager.extra.FILENAME", playlistFilename);
      this.broadcastManager.sendBroadcast(newIntent);
   }

   private void saveStatus(String key, PlaylistStatus status) {
      SharedPreferences prefs = this.getSharedPreferences("com.dorsatro.qasidah.nasidaria.Audioplayer_1582528406_bc3fe82063.PlaylistManager", Context.MODE_PRIVATE);
      if(prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if(editor != null) {
            editor.putString(key, status.name());
            // commit writes synchronously, so a readStatus call right after setStatus returns the
            // new value.
            editor.commit();
         }
      }

   }

   /**
    * The STATUS extra carries the status set just before the call, which tells receivers which
    * failure or cancellation happened; filename and id are added only when non-null.
    */
   private void broadcastError(String playlistFilename, String playlistId) {
      Intent newIntent = new Intent();
      newIntent.setAction("com.dorsatro.qasidah.nasidaria.Audioplayer_1582528406_bc3fe82063.PlaylistManager.broadcast.ERROR");
      newIntent.addCategory(Intent.CATEGORY_DEFAULT);
      newIntent.putExtra("com.dorsatro.qasidah.nasidaria.PlaylistManager.extra.STATUS", this.status.name());
      if(playlistFilename != null) {
         newIntent.putExtra("com.dorsatro.qasidah.nasidaria.PlaylistManager.extra.FILENAME", playlistFilename);
      }

      if(playlistId != null) {
         newIntent.putExtra("com.dorsatro.qasidah.nasidaria.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      }

      this.broadcastManager.sendBroadcast(newIntent);
   }

   static Playlist getCurrentPlaylist() {
      return playlist;
   }

   static boolean isExpanding(ContextWrapper context) {
      return readStatus(context) == PlaylistStatus.EXPANDING;
   }

   /**
    * EXPANDING counts as loading as well, so callers that wait for loading also wait for an
    * expansion.
    */
   static boolean isLoading(ContextWrapper context) {
      PlaylistStatus status = readStatus(context);
      return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
   }

   static boolean isSaving(ContextWrapper context) {
      PlaylistStatus status = readStatus(context);
      return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
   }

   @Override
   public void onCreate() {
      super.onCreate();
      this.broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() {
      // A loader that is saving is left alone so a destroyed service does not cut a write short; a
      // pending or running load is marked CANCELLED.
      if(this.status != PlaylistStatus.SAVING && this.playlistFile != null && (this.playlistFile.isPending() || this.playlistFile.isRunning())) {
         this.playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }

      // An expander is cancelled whatever the status is.
      if(this.playlistExpander != null && (this.playlistExpander.isPending() || this.playlistExpander.isRunning())) {
         this.playlistExpander.cancel();
      }

      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if(intent != null) {
         String action = intent.getAction();
         if("com.dorsatro.qasidah.nasidaria.Audioplayer_1582528406_bc3fe82063.PlaylistManager.action.LOAD".equals(action)) {
            // Recorded before the filename is checked, so an empty request still passes through
            // LOADING before ERROR_LOADING.
            this.setStatus(PlaylistStatus.LOADING);
            String playlistFilename = intent.getStringExtra("com.dorsatro.qasidah.nasidaria.PlaylistManager.extra.FILENAME");
            // When the extra is absent, PlaylistManager.MAX_PLAYLIST_AGE is the limit; intents
            // from createLoadIntent always carry 0.
            long maxAge = intent.getLongExtra("com.dorsatro.qasidah.nasidaria.PlaylistManager.extra.MAX_AGE_MILLISECS", PlaylistManager.MAX_PLAYLIST_AGE);
            if(playlistFilename != null && !"".equals(playlistFilename)) {
               Playlist loadedPlaylist = this.loadPlaylist(playlistFilename, maxAge);
               // A cancel that arrives during the load turns the result into CANCELLED_LOADING
               // even if a playlist was read.
               if(!this.cancelled && (this.playlistFile == null || !this.playlistFile.isCancelled()) && (this.playlistExpander == null || !this.playlistExpander.isCancelled())) {
                  if(loadedPlaylist != null) {
                     Intent newIntent = new Intent();
                     newIntent.setAction("com.dorsatro.qasidah.nasidaria.Audioplayer_1582528406_bc3fe82063.PlaylistManager.broadcast.PLAYLIST_LOADED");
                     newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     // The static playlist is replaced only after the cancel checks pass and after
                     // AudioService.onPlaylistLoaded has already received it.
                     playlist = loadedPlaylist;
                     newIntent.putExtra("com.dorsatro.qasidah.nasidaria.PlaylistManager.extra.FILENAME", playlistFilename);
                     newIntent.putExtra("com.dorsatro.qasidah.nasidaria.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                     this.broadcastManager.sendBroadcast(newIntent);
                  } else {
                     // The status extra tells receivers why, such as NOT_FOUND, STALE or
                     // ERROR_LOADING.
                     Intent newIntent = new Intent();
                     newIntent.setAction("com.dorsatro.qasidah.nasidaria.Audioplayer_1582528406_bc3fe82063.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                     newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     newIntent.putExtra("com.dorsatro.qasidah.nasidaria.PlaylistManager.extra.STATUS", this.status.name());
                     newIntent.putExtra("com.dorsatro.qasidah.nasidaria.PlaylistManager.extra.FILENAME", playlistFilename);
                     this.broadcastManager.sendBroadcast(newIntent);
                  }
               } else {
                  this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                  this.broadcastError(playlistFilename, null);
               }
            } else {
               this.setStatus(PlaylistStatus.ERROR_LOADING);
               this.broadcastError(playlistFilename, null);
            }
         } else if("com.dorsatro.qasidah.nasidaria.Audioplayer_1582528406_bc3fe82063.PlaylistManager.action.EXPAND".equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            // Copied into a local once so the rest of this branch works on one playlist even if
            // setCurrentPlaylist runs meanwhile.
            Playlist basePlaylist = playlist;
            if(basePlaylist != null) {
               String basePlaylistId = basePlaylist.id;
               boolean doSave = false;
               Playlist expandedPlaylist = null;
               // All four array ids are needed by getStringArray below; the 0 default names no
               // resource.
               int filesResId = intent.getIntExtra("com.dorsatro.qasidah.nasidaria.PlaylistManager.extra.FILES_RES_ID", 0);
               int titlesResId = intent.getIntExtra("com.dorsatro.qasidah.nasidaria.PlaylistManager.extra.TITLES_RES_ID", 0);
               int descriptionsResId = intent.getIntExtra("com.dorsatro.qasidah.nasidaria.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
               int trackTypesResId = intent.getIntExtra("com.dorsatro.qasidah.nasidaria.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
               String filenameToSave = intent.getStringExtra("com.dorsatro.qasidah.nasidaria.PlaylistManager.extra.FILENAME");
               // A missing filename extra is null, which passes this check, so doSave can be true
               // and savePlaylist then reports ERROR_SAVING.
               if(!"".equals(filenameToSave) && intent.getBooleanExtra("com.dorsatro.qasidah.nasidaria.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                  doSave = true;
               }

               // Checked once before expanding; a cancel during expand is caught through the
               // expander's own flag below.
               if(this.cancelled) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, basePlaylist.id);
                  return;
               } else if(basePlaylist != null) {
                  Resources res = this.getResources();
                  if(res != null) {
                     this.playlistExpander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
                     if(this.playlistExpander != null) {
                        String[] fileNames = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);
                        // The expander takes its counts and options from the base playlist before
                        // expand, so the result keeps the same structure settings.
                        this.playlistExpander.sectionCount = basePlaylist.sectionCount;
                        this.playlistExpander.categoryLevelCount = basePlaylist.categoryLevelCount;
                        this.playlistExpander.placeholderCount = basePlaylist.placeholderCount;
                        this.playlistExpander.options = basePlaylist.options;
                        expandedPlaylist = this.playlistExpander.expand(fileNames, titles, descriptions, trackTypes).getPlaylist();
                     }
                  }
               }

               // A null expander here means no expansion ran, and expandedPlaylist stays null, so
               // this leads to ERROR_EXPANDING rather than a cancel.
               if(this.playlistExpander == null || !this.playlistExpander.isCancelled()) {
                  if(expandedPlaylist != null) {
                     this.setStatus(PlaylistStatus.EXPANDED);
                     // Runs before the static playlist is replaced with the expanded one.
                     AudioService.onPlaylistExpanded(expandedPlaylist);
                     Intent newIntent = new Intent();
                     newIntent.setAction("com.dorsatro.qasidah.nasidaria.Audioplayer_1582528406_bc3fe82063.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                     newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     playlist = expandedPlaylist;
                     newIntent.putExtra("com.dorsatro.qasidah.nasidaria.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                     this.broadcastManager.sendBroadcast(newIntent);

                     // Saving happens after the PLAYLIST_EXPANDED broadcast, so receivers see
                     // EXPANDED first and then SAVED or an error.
                     if(doSave) {
                        this.savePlaylist(expandedPlaylist, filenameToSave);
                     }
                  } else {
                     this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                     this.broadcastError(null, basePlaylistId);
                  }
               } else {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, basePlaylistId);
               }
            } else {
               this.setStatus(PlaylistStatus.ERROR_EXPANDING);
               this.broadcastError(null, null);
            }
         } else if("com.dorsatro.qasidah.nasidaria.Audioplayer_1582528406_bc3fe82063.PlaylistManager.action.SAVE".equals(action)) {
            // savePlaylist sets SAVING again itself, but it may first end in ERROR_SAVING when the
            // current playlist is null or the filename is empty.
            this.setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra("com.dorsatro.qasidah.nasidaria.PlaylistManager.extra.FILENAME");
            this.savePlaylist(playlist, filename);
         } else if("com.dorsatro.qasidah.nasidaria.Audioplayer_1582528406_bc3fe82063.PlaylistManager.action.CANCEL".equals(action)) {
            // Cancel requests are handled in onStartCommand.
         }
      }

   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // IntentService queues intents behind the one being handled, so cancel is acted on here on
      // the main thread to reach a load or expand already running.
      if(intent != null && "com.dorsatro.qasidah.nasidaria.Audioplayer_1582528406_bc3fe82063.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
         this.cancelled = true;
         if(this.playlistFile != null) {
            this.playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
         }

         if(this.playlistExpander != null) {
            this.playlistExpander.cancel();
         }

         // Asks the service to stop; onDestroy then cancels the loader and expander a second time
         // if they are still pending or running.
         this.stopSelf();
      }

      // The CANCEL intent is still queued for onHandleIntent, which ignores it.
      return super.onStartCommand(intent, flags, startId);
   }
}
