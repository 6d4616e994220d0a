/*
 * Runs playlist work on the IntentService worker thread, one request at a time. A load request
 * reads a file through Playlist.PlaylistLoader and checks its age. An expand request fills the
 * held playlist from four string-array resources through Playlist.PlaylistExpander, and a save
 * request writes the held playlist to a file. The held playlist is a static field shared between
 * requests, so expand and save act on whatever the last successful load or expand, or
 * setCurrentPlaylist, left there. Each status is kept in a field and in shared preferences for the
 * static readers, and results go out as local broadcasts.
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

/**
 * An {@link IntentService} that loads, expands and saves playlists and reports the results
 * through local broadcasts.
 */
public class Audioplayer_1582528998_38a7788109_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives a single service instance; replaced only after a successful load or
     * expand, or through setCurrentPlaylist, and read by the expand and save requests.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and mark this loader
     * cancelled while onHandleIntent, on the worker thread, replaces it for each load or save.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Holds the last value given to setStatus; broadcastError and the not-loaded broadcast copy
     * its name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel intent and never reset in this instance, so once set, every later load
     * of the same instance reports CANCELLED_LOADING and every expand stops before expanding.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;

    /**
     * Serves both as the shared preferences file name and, with a dot added, as the prefix of
     * every action and broadcast name.
     */
    static final String PLAYLIST_PREFS = "com.dorsatro.qasidah.nasidaria.Audioplayer_1582528998_38a7788109.PlaylistManager";
    static final String STATUS_KEY = "STATUS";

    private static final String ACTION_PREFIX = PLAYLIST_PREFS + ".";
    private static final String EXTRA_PREFIX = "com.dorsatro.qasidah.nasidaria.PlaylistManager.";

    // Actions to pass to the manager
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // Broadcasts that the manager can send
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    // Extra parameters that can be passed in or out of an intent
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    /**
     * A value of zero or less turns off the age check in loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    /**
     * These resource IDs default to 0 when absent and are passed unchanged to
     * Resources.getStringArray.
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    public Audioplayer_1582528998_38a7788109_PlaylistManager() {
        // The name given to the IntentService constructor becomes the name of its worker thread.
        super(Audioplayer_1582528998_38a7788109_PlaylistManager.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this LocalBroadcastManager, so it reaches only receivers
        // registered in the same app process.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, playlistFile is the loader writing the file, so only a pending or running
        // load is marked cancelled; a pending or running expansion is cancelled in either case.
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, PlaylistManager.MAX_PLAYLIST_AGE);
                Playlist playlist = null;
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation wins over a result, so a cancel that arrives during loading is
                    // reported even if a playlist came back. A null playlist otherwise means
                    // loadPlaylist set STALE, NOT_FOUND or ERROR_LOADING, or left LOADING when the
                    // loader reported an error; for example, a file older than the maximum age is
                    // reported as PLAYLIST_NOT_LOADED with status STALE.
                    if (cancelled || playlistFile != null && playlistFile.isCancelled()
                            || playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // A null or empty file name never reaches the loader and is reported as
                    // ERROR_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                String playlistId = null;
                // The static field is read once into a local, so a setCurrentPlaylist call during
                // this request does not change which playlist is expanded.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    playlistId = playlist.id;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty name turns saving off; with a null name and the flag set,
                    // savePlaylist rejects the name and reports ERROR_SAVING after the expanded
                    // broadcast.
                    boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist;
                    // A cancel that arrived before this request began skips the expansion
                    // entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else {
                        expandedPlaylist = expandPlaylist(playlist, filesResId, titlesResId, descriptionsResId,
                                trackTypesResId);
                    }
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService hears of the expanded playlist before it replaces
                        // currentPlaylist and before the broadcast; any save comes last, so its
                        // SAVED or ERROR_SAVING follows the EXPANDED broadcast.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        // With a non-null source playlist, a null result here means getResources
                        // returned null or the expander produced no playlist.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // No playlist has been loaded, so playlistId is still null and the error
                    // broadcast carries neither a file name nor an ID.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds; a null playlist or an empty or missing
                // name is reported as ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // This runs on the main thread before super queues the intent, so a cancel takes
            // effect at once instead of waiting behind the request in progress, which checks these
            // flags afterwards.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Stopping the service leads to onDestroy, which repeats the cancellation; the
                // cancel intent queued by super does nothing in onHandleIntent.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Reads the status written by setStatus in any instance; returns UNKNOWN when nothing is
     * stored, and Enum.valueOf throws IllegalArgumentException if the stored text is not a
     * constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPref = context.getSharedPreferences(PLAYLIST_PREFS, Context.MODE_PRIVATE);
        if (sharedPref != null && sharedPref.contains(STATUS_KEY)) {
            String defaultValue = PlaylistStatus.UNKNOWN.name();
            String statusValue = sharedPref.getString(STATUS_KEY, defaultValue);
            status = PlaylistStatus.valueOf(statusValue);
        }
        return status;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING also counts as loading here.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING also counts as saving here, as well as SAVING itself.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * The clock is read before load runs, so age is measured from the start of loading. Example: a
     * maximum of 86,400,000 ms and a timestamp 90,000,000 ms old give STALE and a null result; a
     * timestamp in the future, giving a negative age, is also STALE; a maximum of 0 accepts any
     * timestamp.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                // A cancelled or failed load returns null and leaves the status at LOADING.
                if (!playlistFile.isCancelled() && !playlistFile.hasError()) {
                    long ageMillis = now - playlistFile.timestamp;
                    if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // FRESH is set only after getPlaylist returns. An IOException from it lands in
                        // ERROR_LOADING instead.
                        playlist = playlistFile.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent stores the playlist in
                        // currentPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private Playlist expandPlaylist(Playlist playlist, int filesResId, int titlesResId, int descriptionsResId,
            int trackTypesResId) {
        Playlist expandedPlaylist = null;
        if (playlist != null) {
            Resources resources = getResources();
            if (resources != null) {
                // Stored in the field so onStartCommand and onDestroy can cancel it while expand
                // runs.
                playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                if (playlistExpander != null) {
                    String[] filesArray = resources.getStringArray(filesResId);
                    String[] titlesArray = resources.getStringArray(titlesResId);
                    String[] descriptionsArray = resources.getStringArray(descriptionsResId);
                    String[] trackTypesArray = resources.getStringArray(trackTypesResId);
                    // The expander starts with the source playlist's counts and options, and the
                    // result of expand then supplies the new playlist.
                    playlistExpander.sectionCount = playlist.sectionCount;
                    playlistExpander.categoryLevelCount = playlist.categoryLevelCount;
                    playlistExpander.placeholderCount = playlist.placeholderCount;
                    playlistExpander.options = playlist.options;
                    // The four arrays are passed by position; expand receives them unchanged,
                    // so entry i of each describes the same track.
                    expandedPlaylist = playlistExpander
                            .expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).getPlaylist();
                }
            }
        }
        return expandedPlaylist;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Builds an intent asking this service to load the given playlist file, accepting it at any age.
     */
    static Intent buildLoadIntent(Context context, final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1582528998_38a7788109_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A zero maximum fails the maxAgeMillis > 0 test in loadPlaylist, so no age check is made.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * The preference write uses commit, which is synchronous, so readStatus sees the new value as
     * soon as setStatus returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatusPref(STATUS_KEY, status);
    }

    /**
     * The playlist is wrapped in a new loader that replaces playlistFile; because the status is
     * SAVING meanwhile, onDestroy leaves this loader alone. An IOException prints its stack trace
     * and falls through to ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.save(this, filename);
                saved = true;
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // A null file name is left out of the error broadcast by broadcastError.
            broadcastError(filename, null);
        }
    }

    /**
     * Stores the constant's name so readStatus can turn it back with valueOf.
     */
    private void writeStatusPref(String key, PlaylistStatus status) {
        SharedPreferences sharedPref = getSharedPreferences(PLAYLIST_PREFS, Context.MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra reflects whatever setStatus set just before the call; null values for the
     * file name or playlist ID are left out of the intent.
     */
    private void broadcastError(String filename, final String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Carries no status extra; receivers can read SAVED through readStatus.
     */
    private void broadcastSaved(final String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }
}
