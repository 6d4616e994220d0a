package com.dorsatro.qasidah.nasidaria;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id and title, the details an expansion carries over, and its tracks.
 */
final class Playlist {
	final String id;
	final String title;
	int sectionCount;
	int categoryLevelCount;
	int placeholderCount;
	int options;
	final List<AudioItem> tracks = new ArrayList<>();

	Playlist(String id, String title) {
		this.id = id;
		this.title = title;
	}

	/**
	 * Reads and writes a playlist file in internal storage: load reads the time it was saved,
	 * getPlaylist then reads the playlist itself. Its state may be set to CANCELLED from another
	 * thread; a read then stops.
	 */
	static final class PlaylistLoader {
		enum LoaderState { PENDING, RUNNING, FINISHED, ERROR, CANCELLED }

		volatile LoaderState state = LoaderState.PENDING;
		/** When the loaded file was saved, in milliseconds. */
		long timestamp;
		private String filename;
		private final Playlist playlist;

		PlaylistLoader() {
			this(null);
		}

		PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		void load(Context context, String filename) throws IOException {
			state = LoaderState.RUNNING;
			try (DataInputStream in = new DataInputStream(context.openFileInput(filename))) {
				timestamp = in.readLong();
				this.filename = filename;
				end(LoaderState.FINISHED);
			} catch (IOException e) {
				end(LoaderState.ERROR);
				throw e;
			}
		}

		/** The loaded file's playlist, or null when the read was cancelled. */
		Playlist getPlaylist(Context context) throws IOException {
			state = LoaderState.RUNNING;
			try (DataInputStream in = new DataInputStream(
					new BufferedInputStream(context.openFileInput(filename)))) {
				in.readLong();
				Playlist read = new Playlist(in.readUTF(), in.readUTF());
				read.sectionCount = in.readInt();
				read.categoryLevelCount = in.readInt();
				read.placeholderCount = in.readInt();
				read.options = in.readInt();
				for (int count = in.readInt(); count > 0; count--) {
					if (isCancelled()) {
						return null;
					}
					read.tracks.add(new AudioItem(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
				}
				end(LoaderState.FINISHED);
				return read;
			} catch (IOException e) {
				end(LoaderState.ERROR);
				throw e;
			}
		}

		/** Writes the playlist given to the constructor, stamped with the current time. */
		void save(Context context, String filename) throws IOException {
			state = LoaderState.RUNNING;
			try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
					context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
				out.writeLong(System.currentTimeMillis());
				out.writeUTF(playlist.id);
				out.writeUTF(playlist.title);
				out.writeInt(playlist.sectionCount);
				out.writeInt(playlist.categoryLevelCount);
				out.writeInt(playlist.placeholderCount);
				out.writeInt(playlist.options);
				out.writeInt(playlist.tracks.size());
				for (AudioItem track : playlist.tracks) {
					out.writeUTF(track.title);
					out.writeUTF(track.url);
					out.writeUTF(track.description);
					out.writeUTF(track.type);
				}
				end(LoaderState.FINISHED);
			} catch (IOException e) {
				end(LoaderState.ERROR);
				throw e;
			}
		}

		/** A cancel that came meanwhile is kept. */
		private void end(LoaderState newState) {
			if (state != LoaderState.CANCELLED) {
				state = newState;
			}
		}

		boolean isPending() {
			return state == LoaderState.PENDING;
		}

		boolean isRunning() {
			return state == LoaderState.RUNNING;
		}

		boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		boolean hasError() {
			return state == LoaderState.ERROR;
		}
	}

	/**
	 * Builds a playlist with the given id and title from four string arrays, entry i of each
	 * describing track i: file URL, title, description and track type.
	 */
	static final class PlaylistExpander {
		private enum ExpanderState { PENDING, RUNNING, FINISHED, CANCELLED }

		private volatile ExpanderState state = ExpanderState.PENDING;
		private final Playlist playlist;
		int sectionCount;
		int categoryLevelCount;
		int placeholderCount;
		int options;

		PlaylistExpander(String id, String title) {
			playlist = new Playlist(id, title);
		}

		PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			state = ExpanderState.RUNNING;
			playlist.sectionCount = sectionCount;
			playlist.categoryLevelCount = categoryLevelCount;
			playlist.placeholderCount = placeholderCount;
			playlist.options = options;
			for (int i = 0; i < files.length; i++) {
				if (isCancelled()) {
					return this;
				}
				playlist.tracks.add(new AudioItem(titles[i], files[i], descriptions[i], trackTypes[i]));
			}
			if (!isCancelled()) {
				state = ExpanderState.FINISHED;
			}
			return this;
		}

		/** The expanded playlist, or null unless the expansion finished. */
		Playlist getPlaylist() {
			return state == ExpanderState.FINISHED ? playlist : null;
		}

		void cancel() {
			state = ExpanderState.CANCELLED;
		}

		boolean isPending() {
			return state == ExpanderState.PENDING;
		}

		boolean isRunning() {
			return state == ExpanderState.RUNNING;
		}

		boolean isCancelled() {
			return state == ExpanderState.CANCELLED;
		}
	}
}
