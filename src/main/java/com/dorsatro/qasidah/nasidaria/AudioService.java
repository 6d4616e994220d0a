package com.dorsatro.qasidah.nasidaria;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * The app's playback service: plays a track of the playlist the playlist services told it of,
 * from the track's local file, with a MediaPlayer.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener {
	static final String ACTION_PLAY = "com.dorsatro.qasidah.nasidaria.AudioService.action.PLAY";
	/** Index of the track to play in the current playlist. */
	static final String EXTRA_TRACK = "com.dorsatro.qasidah.nasidaria.AudioService.extra.TRACK";

	static volatile Playlist playlist;

	MediaPlayer mediaPlayer;

	static void onPlaylistLoaded(Playlist loaded) {
		playlist = loaded;
	}

	static void onPlaylistExpanded(Playlist expanded) {
		playlist = expanded;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_PLAY.equals(intent.getAction())) {
			play(intent.getIntExtra(EXTRA_TRACK, -1));
		}
		return START_NOT_STICKY;
	}

	/** A track without a local file is not played. */
	private void play(int index) {
		Playlist current = playlist;
		if (current == null || index < 0 || index >= current.tracks.size()) {
			return;
		}
		String path = current.tracks.get(index).path;
		if (path == null) {
			return;
		}
		if (mediaPlayer == null) {
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setOnPreparedListener(this);
		}
		mediaPlayer.reset();
		try {
			mediaPlayer.setDataSource(path);
			mediaPlayer.prepareAsync();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onPrepared(MediaPlayer player) {
		player.start();
	}

	@Override
	public void onDestroy() {
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
