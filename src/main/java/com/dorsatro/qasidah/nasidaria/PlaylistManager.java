/*
 * Background IntentService that loads, expands and saves playlists one intent at a time, and
 * reports each outcome through local broadcasts. LOAD, EXPAND and SAVE intents run in
 * onHandleIntent on the worker thread. CANCEL is caught earlier in onStartCommand on the main
 * thread, where it sets a flag and cancels the active loader or expander. Each status change goes
 * both to a volatile field and to a private SharedPreferences file, so other components can query
 * progress through the static readStatus helpers. The loaded or expanded playlist is kept in a
 * static field, and EXPAND works on whatever that field holds, so a load or setCurrentPlaylist
 * must come first.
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

/** Playlist file loading service.*/
public class PlaylistManager extends IntentService {

	/** PlaylistFile being loaded in background.
	 * <br/>Declared volatile so its visible to the cancel method.*/
	private volatile Playlist.PlaylistLoader playlistFile;
	
	/** PlaylistExpander if this service is in level-expanding mode
	 * <br/>Declared volatile so its visible to the cancel method.*/
	private volatile Playlist.PlaylistExpander playlistExpander;

	/** Local broadcast manager instance, used to notify any receivers
	 * that the playlist has finished loading or otherwise failed.*/
	private LocalBroadcastManager broadcastManager;

	/** True if we were cancelled.
	 * <br/>Declared volatile so its visible when onStartCommands(...) is called from a different thread.*/
	private volatile boolean cancelled;
	
	/** Current playlist status (EXPANDING, LOADING, SAVING etc)<br/>
	 * Declared volatile so its visible when onStartCommands(...) is called from a different thread.*/
	private volatile PlaylistStatus status;
	
	/** Current playlist object.  This will be non-null if the playlist
	 * was successfully loaded or expanded */
	private static Playlist currentPlaylist;
	
	static final String ACTION_LOAD = "com.dorsatro.qasidah.nasidaria.Audioplayer_1582527510_81e5116d22.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "com.dorsatro.qasidah.nasidaria.Audioplayer_1582527510_81e5116d22.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = "com.dorsatro.qasidah.nasidaria.Audioplayer_1582527510_81e5116d22.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.dorsatro.qasidah.nasidaria.Audioplayer_1582527510_81e5116d22.PlaylistManager.action.CANCEL";
	
	static final String BROADCAST_PLAYLIST_LOADED = "com.dorsatro.qasidah.nasidaria.Audioplayer_1582527510_81e5116d22.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dorsatro.qasidah.nasidaria.Audioplayer_1582527510_81e5116d22.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.dorsatro.qasidah.nasidaria.Audioplayer_1582527510_81e5116d22.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = "com.dorsatro.qasidah.nasidaria.Audioplayer_1582527510_81e5116d22.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = "com.dorsatro.qasidah.nasidaria.Audioplayer_1582527510_81e5116d22.PlaylistManager.broadcast.ERROR";
	
	static final String EXTRA_FILENAME = "com.dorsatro.qasidah.nasidaria.PlaylistManager.extra.FILENAME";
	static final String EXTRA_FILES_RES_ID = "com.dorsatro.qasidah.nasidaria.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.dorsatro.qasidah.nasidaria.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dorsatro.qasidah.nasidaria.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.dorsatro.qasidah.nasidaria.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dorsatro.qasidah.nasidaria.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_PLAYLIST_ID = "com.dorsatro.qasidah.nasidaria.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.dorsatro.qasidah.nasidaria.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = "com.dorsatro.qasidah.nasidaria.PlaylistManager.extra.STATUS";
	
	static final String PREFS_NAME = "com.dorsatro.qasidah.nasidaria.Audioplayer_1582527510_81e5116d22.PlaylistManager.";
	static final String PREFS_FILE = "com.dorsatro.qasidah.nasidaria.Audioplayer_1582527510_81e5116d22.PlaylistManager";
	static final String PREF_STATUS = "STATUS";
	
	static final int MAX_PLAYLIST_AGE = 86400000; // 24 hours

	public PlaylistManager() {
		super("PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	/** Creates an intent to load a playlist file. 
	 * @param context	Calling context
	 * @param playlistFilename Name of the playlist file to load*/
	static Intent createLoadIntent(Context context, String playlistFilename) {
		// The explicit class makes the intent reach only this service, and the action selects the
		// LOAD branch of onHandleIntent.
		Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);		// 0 means don't care about age
		return intent;
	}
	
	/**
	 * Returns the playlist only when the loader finished without being cancelled or reporting an
	 * error, and the file is young enough. Otherwise it returns null and leaves the reason in
	 * status (STALE, NOT_FOUND or ERROR_LOADING); a silent cancel or error leaves status as the
	 * caller set it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist pl = null;
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile == null)
			return pl;
		try {
			// The time is taken before loading, so a slow load does not add to the file's age.
			long now = System.currentTimeMillis();
			playlistFile.load(this, filename);
			if (!playlistFile.isCancelled() && !playlistFile.hasError()) {
				long age = now - playlistFile.timestamp;
				// A max of zero or less turns the age check off. With a max of 86400000, a file
				// stamped 90000000 ms earlier is STALE, and so is one with a future timestamp
				// (negative age).
				if (maxAgeMillis <= 0 || age >= 0 && age <= maxAgeMillis) {
					pl = playlistFile.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(pl);
				} else
					setStatus(PlaylistStatus.STALE);
			}
		} catch(FileNotFoundException fne) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch(IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return pl;
	}
	
	
	/**
	 * Reads the last status written by any instance, or UNKNOWN if none was stored; valueOf throws
	 * IllegalArgumentException if the stored string names no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus curstatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS))
			curstatus = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		return curstatus;
	}

	public static String getPrefsName() {
		return PREFS_NAME;
	}
	
	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}
	
	/**
	 * Needs a non-null playlist and a non-empty filename. Success returns early after broadcasting
	 * SAVED; any failed check or IOException falls through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile == null)
				return;
			try
			{
				playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			}
			catch(IOException ioe)
			{
				ioe.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The field serves this instance, and the preference serves the static status queries.
	 */
	private void setStatus(PlaylistStatus newstatus) {
		status = newstatus;
		saveStatusPref(PREF_STATUS, newstatus);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void saveStatusPref(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so a readStatus call made after this returns sees
				// the new value.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name lets receivers tell ERROR_LOADING, CANCELLED_LOADING, ERROR_SAVING and
		// the others apart.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcast);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * LOADING and EXPANDING both count, so this is also true during an expand.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus playlistStatus = readStatus(context);
		return (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = readStatus(context);
		return (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any intent is handled, because every broadcast uses it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish, while a pending or running load or expansion is
		// cancelled.
		if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning()))
			playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();
		super.onDestroy();
	}

	/**Processes command intent messages and broadcasts
	 * new information back to the UI accordingly.
	 * <br/>
	 * @see #ACTION_LOAD
	 * @see #ACTION_SAVE
	 * @see #ACTION_EXPAND
	 * @see #ACTION_CANCEL
	 * @see #BROADCAST_PLAYLIST_LOADED
	 * @see #BROADCAST_PLAYLIST_NOT_LOADED
	 * @see #BROADCAST_PLAYLIST_SAVED
	 * @see #BROADCAST_PLAYLIST_EXPANDED
	 * @see #BROADCAST_ERROR
	 * */
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent == null)
			return;

		final String action = intent.getAction();
		
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A missing extra falls back to MAX_PLAYLIST_AGE; createLoadIntent always sends 0,
			// which turns the age check off.
			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_PLAYLIST_AGE);
			if (filename == null || "".equals(filename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			// Cancellation is checked after loading and overrides any result, because
			// onStartCommand may set the flag or the loader state while load runs.
			if (cancelled || playlistFile != null && playlistFile.isCancelled() || playlistExpander != null && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			// A null playlist is reported as NOT_LOADED rather than as an error, carrying
			// loadPlaylist's status: STALE, NOT_FOUND, ERROR_LOADING or still LOADING.
			if (playlist == null) {
				Intent notLoadedBroadcast = new Intent();
				notLoadedBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				notLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
				notLoadedBroadcast.putExtra(EXTRA_STATUS, status.name());
				notLoadedBroadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(notLoadedBroadcast);
				return;
			}
			
			if (playlist != null) {
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// The static playlist is replaced before the broadcast, so receivers that call
				// getCurrentPlaylist see the new one.
				PlaylistManager.setCurrentPlaylist(playlist);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcastManager.sendBroadcast(broadcast);
			}
			
			return;
		}
		
		if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = getCurrentPlaylist();
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = playlist.id;
			Playlist expandedPlaylist = null;
			// A missing extra gives id 0, and getStringArray throws Resources.NotFoundException
			// for an id that names no array.
			int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes this test, so with the flag set, savePlaylist later reports
			// ERROR_SAVING.
			boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else {
				if (playlist != null) {
					Resources resources = getResources();
					if (resources != null) {
						playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						if (playlistExpander != null) {
							String[] allSectionFilenames = resources.getStringArray(filesId);
							String[] allSectionTitles = resources.getStringArray(titlesId);
							String[] allSectionDescriptions = resources.getStringArray(descriptionsId);
							String[] perTypeShortTitles = resources.getStringArray(trackTypesId);
							// The expander gets the loaded playlist's counts and options before
							// expand runs.
							playlistExpander.sectionCount = playlist.sectionCount;
							playlistExpander.categoryLevelCount = playlist.categoryLevelCount;
							playlistExpander.placeholderCount = playlist.placeholderCount;
							playlistExpander.options = playlist.options;
							expandedPlaylist = playlistExpander.expand(allSectionFilenames, allSectionTitles, allSectionDescriptions, perTypeShortTitles).getPlaylist();
						}
					}
				}
			}
			
			// A cancel that arrives during expand is reported even if expand returned a playlist.
			if (playlistExpander != null && playlistExpander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			
			// Null here means getResources returned null or expand produced no playlist.
			if (expandedPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			
			if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService is told first, then the static playlist becomes the expanded one
				// before the broadcast.
				AudioService.onPlaylistExpanded(expandedPlaylist);

				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				PlaylistManager.setCurrentPlaylist(expandedPlaylist);
				broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
				broadcastManager.sendBroadcast(broadcast);
			}

			// The save runs only after EXPANDED is broadcast, so receivers see EXPANDED followed
			// by SAVED or ERROR.
			if (saveAfterExpanding) {
				savePlaylist(expandedPlaylist, filename);
			}

			return;
		}

		if (ACTION_SAVE.equals(action)) {
			// SAVING is set again inside savePlaylist when its inputs are valid.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			return;
		}
		
		// Nothing is left to do, because onStartCommand already acted on the cancel before queuing
		// the intent.
		if (ACTION_CANCEL.equals(action)) {
			return;
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistFile != null)
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				// Asks the system to stop the service; onDestroy then repeats the cancel for
				// anything still pending or running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
