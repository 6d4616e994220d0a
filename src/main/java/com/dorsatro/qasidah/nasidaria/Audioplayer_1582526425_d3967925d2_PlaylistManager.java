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
 * IntentService runs onHandleIntent on one worker thread, one intent at a time, while
 * onStartCommand runs on the main thread. So CANCEL is acted on in onStartCommand, reaching work
 * already under way. Status is also kept in shared preferences, so the static helpers can read it
 * without a service instance.
 */
public class Audioplayer_1582526425_d3967925d2_PlaylistManager extends IntentService
{
    /**
     * A reference to the currently loaded playlist
     */
    private static Playlist currentPlaylist = null;

    private static final String PLAYLIST_MANAGER_PREFS = "com.dorsatro.qasidah.nasidaria.Audioplayer_1582526425_d3967925d2.PlaylistManager";

    /**
     * Key for the status in the preferences. The value stored must be a PlaylistStatus constant
     * name, because readStatus parses it with valueOf.
     */
    private static final String STATUS_PREF = "STATUS";

    /**
     * A broadcast manager for sending local broadcasts
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * A loader that reads and writes playlists
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * A playlist resource expander
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Whether the user cancelled any ongoing loading or expanding operations
     */
    private volatile boolean cancelled;

    private static final String ACTION_PREFIX =
            "com.dorsatro.qasidah.nasidaria.Audioplayer_1582526425_d3967925d2.PlaylistManager.action.";

    public static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
    public static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

    /**
     * Prefix of the intent extras
     */
    private static final String EXTRA_PREFIX = "com.dorsatro.qasidah.nasidaria.PlaylistManager.extra.";

    /**
     * The name of the file to read or write a playlist to
     */
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

    /**
     * Whether to save the playlist after expanding its resources
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * A maximum age (in milliseconds) for an existing playlist to be considered fresh enough to use
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    /**
     * Carries the PlaylistStatus name on error and not-loaded broadcasts, so receivers can tell
     * which step failed.
     */
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    /**
     * Playlist resources extras
     */
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * Broadcast action to convey that a playlist has been loaded
     */
    public static final String BROADCAST_PLAYLIST_LOADED =
            "com.dorsatro.qasidah.nasidaria.Audioplayer_1582526425_d3967925d2.PlaylistManager.broadcast.PLAYLIST_LOADED";

    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.dorsatro.qasidah.nasidaria.Audioplayer_1582526425_d3967925d2.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Broadcast action to convey that a playlist has been expanded
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.dorsatro.qasidah.nasidaria.Audioplayer_1582526425_d3967925d2.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Broadcast intent to signal that a playlist has been saved
     */
    public static final String BROADCAST_PLAYLIST_SAVED =
            "com.dorsatro.qasidah.nasidaria.Audioplayer_1582526425_d3967925d2.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Broadcast intent to signal that an error occurred in the playlist manager
     */
    public static final String BROADCAST_ERROR =
            "com.dorsatro.qasidah.nasidaria.Audioplayer_1582526425_d3967925d2.PlaylistManager.broadcast.ERROR";

    /**
     * Status of the playlist manager
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Create a new playlist manager instance with the given name for
     * debugging purposes
     */
    public Audioplayer_1582526425_d3967925d2_PlaylistManager()
    {
        // IntentService uses this name only for its worker thread.
        super("Audioplayer_1582526425_d3967925d2_PlaylistManager");
    }

    /**
     * Helper method for package-private use to create an intent for loading a playlist
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        // Explicit intent, so it always reaches this service class.
        Intent playlistManagerLoadIntent =
                new Intent(Audioplayer_1582526425_d3967925d2_PlaylistManager.ACTION_LOAD, null, context, Audioplayer_1582526425_d3967925d2_PlaylistManager.class);

        playlistManagerLoadIntent.putExtra(Audioplayer_1582526425_d3967925d2_PlaylistManager.EXTRA_FILENAME, filename);

        /* An age of zero disables the staleness check */
        playlistManagerLoadIntent.putExtra(Audioplayer_1582526425_d3967925d2_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);

        return playlistManagerLoadIntent;
    }

    /**
     * Attempt to load the given playlist from file and return it. If the stream to
     * read is unable to be opened, or is otherwise inaccessible then
     * {@code null} is returned.
     */
    private Playlist loadPlaylist(String playlist, long maxAgeMillisecs)
    {
        // Returns null when the load is cancelled, has failed, is stale, missing or fails with
        // an IOException. Every case but cancelled/failed also sets a matching status.
        Playlist playlistObj = null;
        // Kept in a field so onStartCommand and onDestroy can mark it cancelled from the main
        // thread.
        loader = new Playlist.PlaylistLoader();
        if(loader != null)
        {
            // The FileNotFoundException handler must stay ahead of the IOException one: it is a
            // subclass, so a missing file would otherwise report ERROR_LOADING instead of
            // NOT_FOUND.
            try
            {
                // Read before the load, so the age is measured from when loading started.
                long now = System.currentTimeMillis();
                loader.load(this, playlist);

                /* If the loader was cancelled or has failed, quit */
                if (loader.isCancelled() || loader.hasError())
                {
                    return playlistObj;
                }

                /* Otherwise, proceed with building the playlist object */
                long age = now - loader.timestamp;

                /* If we have an age range, and this playlist is either too old or too new,
                 * force a refresh by returning null */
                if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs))
                {
                    // Example: maxAge 86400000 and a timestamp 90000000 ms before now gives age
                    // 90000000, so STALE. A negative age, from a future timestamp, is also STALE.
                    // A maxAge of 0 or less skips this check.
                    setStatus(PlaylistStatus.STALE);
                    return playlistObj;
                }

                /* Otherwise, finish loading the playlist */
                playlistObj = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);

                AudioService.onPlaylistLoaded(playlistObj);
            }
            catch (FileNotFoundException e)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlistObj;
    }

    /**
     * Read the playlist manager status as it currently appears in the preferences
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        // Returns UNKNOWN when nothing is stored. valueOf throws IllegalArgumentException if the
        // stored string is not a constant name.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
        if(sharedPreferences != null && sharedPreferences.contains(STATUS_PREF))
        {
            String statusPref = sharedPreferences.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusPref);
        }
        return status;
    }

    public static String getPrefix()
    {
        return PLAYLIST_MANAGER_PREFS + ".";
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, ends in ERROR_SAVING plus an error broadcast,
     * the same as an IOException.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if(playlist != null && filename != null && !"".equals(filename))
        {
            /* Save the playlist */
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if(loader == null)
            {
                return;
            }
            try
            {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                // Returning here is what keeps a successful save from reaching the error tail
                // below.
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates both copies: the field, which broadcasts report, and the preference, which the
     * static is* helpers read.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        putStatus(STATUS_PREF, status);
    }

    private void broadcastSaved(String filename)
    {
        Intent playlistSaved = new Intent();
        playlistSaved.setAction(BROADCAST_PLAYLIST_SAVED);
        playlistSaved.addCategory(Intent.CATEGORY_DEFAULT);
        playlistSaved.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(playlistSaved);
    }

    private void putStatus(String key, PlaylistStatus value)
    {
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                editor.putString(key, value.name());
                // commit writes synchronously, so readStatus sees the new status once setStatus
                // returns.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId)
    {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports the current field, so callers must call setStatus before broadcastError.
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null)
        {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null)
        {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(errorIntent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status, not an instance field, so any context can query
     * them.
     */
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Must be set before any broadcast. onCreate runs before onStartCommand and
        // onHandleIntent.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * The loader is not cancelled while SAVING, so an ongoing write completes. The expander is
     * cancelled regardless of status.
     */
    @Override
    public void onDestroy()
    {
        /* Only cancel if it's safe to do so */
        if (status != PlaylistStatus.SAVING)
        {
            if (loader != null && (loader.isPending() || loader.isRunning()))
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(intent != null)
        {
            final String action = intent.getAction();

            if(ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default, one day, applies only when the extra is absent. createLoadIntent
                // always passes 0, which disables the age check.
                long age = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, PlaylistManager.MAX_PLAYLIST_AGE);

                if(filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    Playlist playlist = loadPlaylist(filename, age);
                    // cancelled is set on the main thread by onStartCommand and is checked only
                    // after the load returns. Nothing in this class resets it.
                    if(!(cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())))
                    {
                        if(playlist != null)
                        {
                            Intent playlistLoaded = new Intent();
                            playlistLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
                            playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist changes only after a successful, uncancelled
                            // load.
                            currentPlaylist = playlist;
                            playlistLoaded.putExtra(EXTRA_FILENAME, filename);
                            playlistLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(playlistLoaded);
                        }
                        else
                        {
                            Intent playlistNotLoaded = new Intent();
                            playlistNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            playlistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
                            // ERROR_LOADING, or still LOADING when the loader reported cancelled
                            // or failed.
                            playlistNotLoaded.putExtra(EXTRA_STATUS, status.name());
                            playlistNotLoaded.putExtra(EXTRA_FILENAME, filename);
                            localBroadcastManager.sendBroadcast(playlistNotLoaded);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            }
            else if(ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding works on the playlist from an earlier load; with none it fails with
                // ERROR_EXPANDING.
                Playlist playlist = getCurrentPlaylist();
                if(playlist != null)
                {
                    String playlistId = playlist.id;
                    // Ids default to 0. getStringArray throws Resources.NotFoundException for an
                    // id that does not exist, so callers must supply all four.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a non-empty filename. savePlaylist separately
                    // rejects a null one.
                    boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    /* Stays null unless the resources get expanded */
                    Playlist expandedPlaylist = null;

                    /* If the user cancelled the operation, don't proceed */
                    if(cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if(playlist != null)
                    {
                        Resources resources = getResources();
                        if(resources != null)
                        {
                            // Kept in a field so ACTION_CANCEL and onDestroy can reach it while
                            // expand runs.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if(expander != null)
                            {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                /* Copy the playlist's details over */
                                expander.sectionCount = playlist.sectionCount;
                                expander.categoryLevelCount = playlist.categoryLevelCount;
                                expander.placeholderCount = playlist.placeholderCount;
                                expander.options = playlist.options;

                                expandedPlaylist = expander
                                        .expand(files, titles, descriptions, trackTypes)
                                        .getPlaylist();
                            }
                        }
                    }

                    /* If the user cancelled the operation, don't proceed */
                    if(expander != null && expander.isCancelled())
                    {
                        // Checked after expand returns, so a cancel during expansion discards the
                        // result.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);

                        /* Let the playback service know that the playlist
                         * has been expanded. */
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        Intent playlistExpanded = new Intent();
                        playlistExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist becomes current before the optional save.
                        currentPlaylist = expandedPlaylist;
                        playlistExpanded.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        localBroadcastManager.sendBroadcast(playlistExpanded);

                        // The save follows the EXPANDED broadcast, so status moves on to SAVING
                        // and then SAVED or ERROR_SAVING.
                        if(saveAfterExpanding)
                        {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);

                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if(ACTION_SAVE.equals(action))
            {
                // savePlaylist sets SAVING again; a null playlist or filename ends in
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(getCurrentPlaylist(), filename);
            }
            else if(ACTION_CANCEL.equals(action))
            {
                /* Cancelling is handled in onStartCommand */
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect at once on
     * running work. The CANCEL intent is still queued, and onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if(intent != null)
        {
            final String action = intent.getAction();

            if(ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if(loader != null)
                {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if(expander != null)
                {
                    expander.cancel();
                }

                // Stopping leads to onDestroy, which cancels the loader and expander again if they
                // are still active.
                stopSelf();
            }
        }
        // Must still call super so IntentService queues the intent for the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }
}
