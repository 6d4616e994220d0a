/*
 * Shows the playlist's tracks in a list, plays a tapped track through the audio cache, and shows a
 * long-pressed track's tags in a dialog. The playlist comes from PlaylistManager broadcasts; when
 * none is saved yet, it is built from resource arrays and saved. A tap plays a cached track at
 * once, or starts a download and keeps the index in pendingTrack until the cache service's
 * broadcast for that URL arrives. A long press fetches the track's audio with Downloader, reads
 * its tags on the download thread, and fills the shared track fields on the main thread.
 * refreshTrackInfo then turns those fields into the dialog text.
 */
package com.dorsatro.qasidah.nasidaria;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * The audio player screen: lists the playlist's tracks, plays a tapped track from the audio cache,
 * and shows a long-pressed track's info.
 */
public class Audioplayer extends Activity {
	/**
	 * Both the file the load intent reads and the file the expanded playlist is saved to, so a
	 * later launch loads what an earlier one built.
	 */
	static final String PLAYLIST_FILE = "audioplayer.playlist";
	static final String PLAYLIST_ID = "audioplayer";
	/**
	 * Passed to switchCacheFile each time the cache service connects.
	 */
	static final String CACHE_FILE = "audioplayer.cache";
	/** Where a track's audio is fetched to for reading its tags. */
	static final String TRACK_INFO_FILE = "track_info";
	/**
	 * Ids for showDialog, onCreateDialog and removeDialog.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_PROGRESS = 3;

	/**
	 * Written by the info callbacks and tasks below; refreshTrackInfo reads them in this order,
	 * skipping null or empty ones.
	 */
	String trackTitle;
	String trackArtist;
	String trackAlbum;
	String trackGenre;
	String trackComment;
	String trackUrl;
	String trackInfoText = "";
	/**
	 * False from showTrackInfo until a callback or task has filled the fields; while false,
	 * updateControls blanks an existing info dialog.
	 */
	volatile boolean trackInfoReady;
	/** The last failure message of a track info download. */
	volatile String downloadErrorMessage;

	private View progress;
	private final TrackAdapter adapter = new TrackAdapter();
	private AlertDialog trackInfoDialog;
	/**
	 * Null until bound and after a disconnect; playTrack does nothing while it is null.
	 */
	private AudioCacheService cacheService;
	/** The track to play once its download is done, or -1. */
	private int pendingTrack = -1;

	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder must be a ServiceBinder wrapping an AudioCacheService, or this cast
			// throws.
			cacheService = (AudioCacheService) ((ServiceBinder<?>) binder).getService();
			cacheService.switchCacheFile(CACHE_FILE);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheService = null;
		}
	};

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (PlaylistManager.BROADCAST_PLAYLIST_LOADED.equals(action)
					|| PlaylistManager.BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
				hideProgress();
				// A loaded or expanded playlist both replace the adapter's list with the current
				// playlist's tracks.
				adapter.tracks = PlaylistManager.getCurrentPlaylist().tracks;
				adapter.notifyDataSetChanged();
			} else if (PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
				// Nothing saved yet: build it from resources; because the expand also saves, a
				// later launch gets the loaded broadcast instead.
				expandPlaylist();
			} else if (PlaylistManager.BROADCAST_ERROR.equals(action)) {
				hideProgress();
				Toast.makeText(Audioplayer.this, R.string.unable_to_load_playlist, Toast.LENGTH_LONG).show();
			} else if (AudioCacheService.BROADCAST_DOWNLOADED.equals(action) && pendingTrack >= 0
					&& adapter.tracks.get(pendingTrack).url.equals(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI))) {
				// Only a download of the pending track's URL counts; others are ignored. The track
				// gets the downloaded file as its path, which AudioService needs before it can
				// play it.
				adapter.tracks.get(pendingTrack).path = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
				play(pendingTrack);
			} else if (AudioCacheService.BROADCAST_STATUS_CHANGE.equals(action) && pendingTrack >= 0
					&& adapter.tracks.get(pendingTrack).url.equals(intent.getStringExtra(AudioCacheService.EXTRA_FILE))
					&& (CacheItem.CacheItemState.ERROR.name().equals(intent.getStringExtra(AudioCacheService.EXTRA_STATUS))
					|| CacheItem.CacheItemState.CANCELLED.name().equals(intent.getStringExtra(AudioCacheService.EXTRA_STATUS)))) {
				// Only ERROR or CANCELLED for the pending URL end the wait; other states such as
				// DOWNLOADING leave pendingTrack set.
				pendingTrack = -1;
				hideProgress();
				Toast.makeText(Audioplayer.this, R.string.unable_to_download_track, Toast.LENGTH_SHORT).show();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audioplayer);
		progress = findViewById(R.id.progress);
		DetachingRecyclerView tracks = findViewById(R.id.tracks);
		// One column, so the grid lays tracks out as a plain list.
		tracks.setLayoutManager(new ColumnGridLayoutManager(this, 1));
		tracks.setAdapter(adapter);

		IntentFilter filter = new IntentFilter(PlaylistManager.BROADCAST_PLAYLIST_LOADED);
		filter.addAction(PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
		filter.addAction(PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
		filter.addAction(PlaylistManager.BROADCAST_ERROR);
		filter.addAction(AudioCacheService.BROADCAST_DOWNLOADED);
		filter.addAction(AudioCacheService.BROADCAST_STATUS_CHANGE);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Registered before the playlist load is started below, so its result broadcast has a
		// receiver.
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		startService(PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
	}

	@Override
	protected void onDestroy() {
		// Undoes the registration and the binding made in onCreate.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		unbindService(cacheConnection);
		super.onDestroy();
	}

	/** Nothing saved yet: builds the playlist from its resources and saves it. */
	private void expandPlaylist() {
		// An empty playlist is made current first; the expand fills it from the four parallel
		// resource arrays.
		PlaylistManager.setCurrentPlaylist(new Playlist(PLAYLIST_ID, getString(R.string.app_name)));
		Intent intent = new Intent(PlaylistManager.ACTION_EXPAND, null, this, PlaylistManager.class);
		intent.putExtra(PlaylistManager.EXTRA_FILES_RES_ID, R.array.audioplayer_files);
		intent.putExtra(PlaylistManager.EXTRA_TITLES_RES_ID, R.array.audioplayer_titles);
		intent.putExtra(PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.audioplayer_descriptions);
		intent.putExtra(PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.audioplayer_track_types);
		intent.putExtra(PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
		// Saving to PLAYLIST_FILE is what lets the next launch load instead of expand.
		intent.putExtra(PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
		startService(intent);
	}

	/** A cached track plays at once; any other is downloaded into the cache first, or a toast says it can't be. */
	void playTrack(int index) {
		AudioItem item = adapter.tracks.get(index);
		if (cacheService == null) {
			return;
		}
		// AudioService plays only a track's path, so the cached file's path is copied into the
		// item first.
		if (cacheService.isItemCached(item.url)) {
			item.path = cacheService.getItemStoragePath(item.url);
			play(index);
		} else if (cacheService.downloadFile(item.url)) {
			// Example: tapping uncached track 2 sets pendingTrack to 2 and shows the spinner; the
			// downloaded broadcast for its URL then plays track 2. A second tap before that
			// replaces the pending index.
			pendingTrack = index;
			progress.setVisibility(View.VISIBLE);
		} else {
			// The cache service refused to start a download.
			Toast.makeText(this, R.string.unable_to_download_track, Toast.LENGTH_SHORT).show();
		}
	}

	private void play(int index) {
		// AudioService looks the index up in its own playlist, so that playlist and the adapter's
		// list must hold the tracks in the same order.
		pendingTrack = -1;
		hideProgress();
		startService(new Intent(AudioService.ACTION_PLAY, null, this, AudioService.class)
				.putExtra(AudioService.EXTRA_TRACK, index));
	}

	/** Online, fetches the track's audio to read its tags; offline, shows its title and URL. */
	void showTrackInfo(AudioItem item) {
		// Offline, no download is tried.
		if (!NetworkUtils.getStatus()) {
			new ShowItemDialogTask(this, item).run();
			return;
		}
		// Cleared before the progress dialog appears, so a stale message or filled state from an
		// earlier track is not reused.
		trackInfoReady = false;
		downloadErrorMessage = null;
		updateControls();
		showDialog(DIALOG_PROGRESS);
		// Runs on Downloader's own thread. Every fetch overwrites the same file in the cache
		// folder, and a text/html answer is refused with STATUS_REFUSED instead of being read as
		// audio.
		Downloader.start(item.url, new File(getCacheDir(), TRACK_INFO_FILE), "audio/*",
				Collections.singletonList("text/html"), new ItemDownloadListener(this, item));
	}

	/** Called on the download's thread; the dialogs are shown on the main thread. */
	void handleDownloadResult(AudioItem item, DownloadResult result) {
		// A failed download shows the error on the main thread and reads no tags.
		if (!result.success) {
			runOnUiThread(new UnableToGetTrackInfoTask(this));
			return;
		}
		// Tags are read here on the download thread, off the main thread; only the callback runs
		// on the main thread.
		final TrackInfo trackInfo = readTrackInfo(result.file);
		final TrackInfoCallback callback = new ItemTrackInfoCallback(this, item);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				callback.onTrackInfo(trackInfo);
			}
		});
	}

	/** The file's artist, album and genre tags, or null when it can't be read. */
	private static TrackInfo readTrackInfo(File file) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(file.getPath());
			// Each tag is null when the file lacks it; refreshTrackInfo skips nulls.
			return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
					retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
					retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE));
		} catch (RuntimeException e) {
			// A file MediaMetadataRetriever can't open gives null, and the callbacks then show
			// empty artist, album and genre.
			return null;
		} finally {
			try {
				// Released whether reading succeeded or failed.
				retriever.release();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	void hideProgress() {
		progress.setVisibility(View.GONE);
	}

	/** Gathers the track fields that have a value into the text of the track info dialog, and shows it there. */
	void refreshTrackInfo() {
		// Example: title "A", artist null, album "", genre "G", comment "", URL "u" give
		// "A\nG\nu".
		StringBuilder text = new StringBuilder();
		for (String value : new String[] {trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackUrl}) {
			if (value != null && !value.isEmpty()) {
				// A newline goes only between values, never before the first.
				text.append(text.length() > 0 ? "\n" : "").append(value);
			}
		}
		trackInfoText = text.toString();
		// Before the dialog is first created there is nothing to update; onCreateDialog reads
		// trackInfoText instead.
		if (trackInfoDialog != null) {
			trackInfoDialog.setMessage(trackInfoText);
		}
	}

	/** While a track's info is being fetched, the track info dialog shows no earlier track's info. */
	void updateControls() {
		if (trackInfoDialog != null && !trackInfoReady) {
			trackInfoDialog.setMessage("");
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == DIALOG_TRACK_INFO) {
			// Kept so refreshTrackInfo and updateControls can change the message of the dialog
			// showDialog reuses.
			trackInfoDialog = new AlertDialog.Builder(this).setMessage(trackInfoText)
					.setPositiveButton(android.R.string.ok, null).create();
			return trackInfoDialog;
		}
		if (id == DIALOG_PROGRESS) {
			// Indeterminate, since no progress is reported to it.
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.status_downloading));
			dialog.setIndeterminate(true);
			return dialog;
		}
		return super.onCreateDialog(id);
	}

	private final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
		/**
		 * Empty until the first playlist broadcast, so the list starts with no rows.
		 */
		List<AudioItem> tracks = Collections.emptyList();

		@Override
		public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return new TrackHolder(LayoutInflater.from(parent.getContext())
					.inflate(R.layout.audioplayer_track, parent, false));
		}

		@Override
		public void onBindViewHolder(TrackHolder holder, int position) {
			holder.title.setText(tracks.get(position).title);
			holder.description.setText(tracks.get(position).description);
		}

		@Override
		public int getItemCount() {
			return tracks.size();
		}
	}

	private final class TrackHolder extends RecyclerView.ViewHolder
			implements View.OnClickListener, View.OnLongClickListener {
		final TextView title;
		final TextView description;

		TrackHolder(View view) {
			super(view);
			title = view.findViewById(R.id.track_title);
			description = view.findViewById(R.id.track_description);
			view.setOnClickListener(this);
			view.setOnLongClickListener(this);
		}

		@Override
		public void onClick(View view) {
			// The holder's current position, read at tap time, picks the track.
			playTrack(getAdapterPosition());
		}

		@Override
		public boolean onLongClick(View view) {
			showTrackInfo(adapter.tracks.get(getAdapterPosition()));
			return true;
		}
	}

	static final class PathInfoDownloadListener implements Downloader.DownloadListener {
		final Audioplayer outer;
		final AudioItem item;

		PathInfoDownloadListener(Audioplayer outer, AudioItem cue) {
			this.outer = outer;
			this.item = cue;
		}

		@Override
		final public void onResult(DownloadResult downloadResult)
		{
			// Called on the download thread, after any onStatus call for the same download.
			outer.handleDownloadResult(item, downloadResult);
		}

		@Override
		final public void onStatus(String message, int errorCode)
		{
			/* Remember the message of a failure with one of these error codes */
			if(errorCode == Downloader.STATUS_REFUSED || errorCode == Downloader.STATUS_IO_ERROR)
			{
				outer.downloadErrorMessage = message;
			}
		}
	}

	/**
	 * Unlike UrlInfoCallback, it shows the track's local path, which is null for an uncached track
	 * and then left out of the text.
	 */
	static final class PathInfoCallback implements TrackInfoCallback {
		final Audioplayer outer;
		final AudioItem item;

		PathInfoCallback(Audioplayer outer, AudioItem item) {
			this.outer = outer;
			this.item = item;
		}

		@Override
		final public void onTrackInfo(final TrackInfo trackInfo) {
			// removeDialog drops the dialog instance, so the next showDialog with this id creates
			// a fresh one.
			outer.removeDialog(DIALOG_PROGRESS);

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

			// Set before showDialog, so the dialog sees the filled-in fields.
			outer.trackInfoReady = true;

			outer.updateControls();
			// After refreshTrackInfo, so a dialog created now starts with the new text.
			outer.showDialog(DIALOG_TRACK_INFO);
		}
	}

	static final class ShowPathInfoTask implements Runnable {
		final Audioplayer outer;
		final AudioItem item;

		ShowPathInfoTask(Audioplayer outer, AudioItem item) {
			this.outer = outer;
			this.item = item;
		}

		/**
		 * Fallback with only title and path. Unlike the callback version, updateControls runs
		 * before these fields are set.
		 */
		@Override
		final public void run() {
			outer.removeDialog(DIALOG_PROGRESS);

			outer.hideProgress();
			outer.updateControls();

			// trackInfoReady is still false here when showTrackInfo set it, so updateControls
			// above has blanked any open info dialog.
			outer.trackTitle = item.title;
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackGenre = "";
			outer.trackComment = "";
			outer.trackUrl = item.path;

			outer.refreshTrackInfo();

			outer.trackInfoReady = true;
			outer.showDialog(DIALOG_TRACK_INFO);
		}
	}

	static final class PathInfoErrorTask implements Runnable {
		final Audioplayer outer;

		PathInfoErrorTask(Audioplayer outer) {
			this.outer = outer;
		}

		/**
		 * Only closes the progress dialog and shows a toast. The info fields and trackInfoReady are left
		 * unchanged.
		 */
		@Override
		final public void run()
		{
			// Leaves the spinner view and any blanked info dialog as they were.
			outer.removeDialog(DIALOG_PROGRESS);

			Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Passes download completion to the activity. The failure message is kept only for STATUS_REFUSED
	 * and STATUS_IO_ERROR; other codes are ignored.
	 */
	static final class UrlInfoDownloadListener implements Downloader.DownloadListener {
		final Audioplayer activity;
		final AudioItem audioItem;

		UrlInfoDownloadListener(Audioplayer activity, AudioItem item) {
			this.activity = activity;
			this.audioItem = item;
		}

		@Override
		public final void onResult(DownloadResult downloadResult) {
			// Downloader.start calls onResult last, so a message kept by onStatus is already set
			// when handleDownloadResult runs.
			this.activity.handleDownloadResult(this.audioItem, downloadResult);
		}

		@Override
		public final void onStatus(String message, int code) {
			if(code == Downloader.STATUS_REFUSED || code == Downloader.STATUS_IO_ERROR) {
				this.activity.downloadErrorMessage = message;
			}

		}
	}

	/**
	 * Closes the progress dialog and fills the activity's info fields before showing the track info dialog.
	 */
	static final class UrlInfoCallback implements TrackInfoCallback {
		final Audioplayer activity;
		final AudioItem audioItem;

		UrlInfoCallback(Audioplayer activity, AudioItem item) {
			this.activity = activity;
			this.audioItem = item;
		}

		@Override
		public final void onTrackInfo(TrackInfo trackInfo) {
			this.activity.removeDialog(DIALOG_PROGRESS);
			this.activity.hideProgress();
			// Title comes from the playlist item, not from the file's tags.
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
			// The source URL, not the local path that PathInfoCallback shows.
			this.activity.trackUrl = this.audioItem.url;
			this.activity.refreshTrackInfo();
			// Set before updateControls, so it does not blank the text just set.
			this.activity.trackInfoReady = true;
			this.activity.updateControls();
			this.activity.showDialog(DIALOG_TRACK_INFO);
		}
	}

	/**
	 * The fallback when no track info is available. Every field except title and url is emptied before
	 * the track info dialog is shown.
	 */
	static final class ShowUrlInfoTask implements Runnable {
		final Audioplayer activity;
		final AudioItem audioItem;

		ShowUrlInfoTask(Audioplayer activity, AudioItem item) {
			this.activity = activity;
			this.audioItem = item;
		}

		@Override
		public final void run() {
			this.activity.removeDialog(DIALOG_PROGRESS);
			this.activity.hideProgress();
			// Runs while the fields still hold the previous track's values and before
			// trackInfoReady is set.
			this.activity.updateControls();
			this.activity.trackTitle = this.audioItem.title;
			this.activity.trackArtist = "";
			this.activity.trackAlbum = "";
			this.activity.trackGenre = "";
			this.activity.trackComment = "";
			// The source URL, so this fallback has text even for an uncached track.
			this.activity.trackUrl = this.audioItem.url;
			this.activity.refreshTrackInfo();
			this.activity.trackInfoReady = true;
			this.activity.showDialog(DIALOG_TRACK_INFO);
		}
	}

	/**
	 * Closes the progress dialog and shows a long toast.
	 */
	static final class UrlInfoErrorTask implements Runnable {
		final Audioplayer activity;

		UrlInfoErrorTask(Audioplayer activity) {
			this.activity = activity;
		}

		@Override
		public final void run() {
			// Does not hide the spinner view or reset trackInfoReady.
			this.activity.removeDialog(DIALOG_PROGRESS);
			Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
