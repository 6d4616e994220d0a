package com.dorsatro.qasidah.nasidaria;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads a URL to a file over HTTP(S), either blocking ({@link #download}) or on a thread of its
 * own that reports to a result listener ({@link #start}).
 */
final class Downloader {
	/** onStatus code: the connection, the transfer or the file write failed. */
	static final int STATUS_IO_ERROR = -1;
	/** onStatus code: no URL or no target file was given. */
	static final int STATUS_INVALID_PARAMETERS = -2;
	/** onStatus code: the server answered an error status or a refused content type. */
	static final int STATUS_REFUSED = -3;

	private static final int BUFFER_SIZE = 8192;

	/**
	 * Listens to a download in one of two shapes: progress (onProgress, getChunkSize,
	 * setTotalBytes), used by the blocking {@link #download}, and result (onResult, onStatus),
	 * used by {@link #start}. Each implementer overrides the shape it takes.
	 */
	interface DownloadListener {
		/** Bytes read so far; returning true stops the download. */
		default boolean onProgress(long progressBytes) {
			return false;
		}

		/** How many bytes are read between two onProgress calls. */
		default int getChunkSize() {
			return BUFFER_SIZE;
		}

		/** The total from Content-Length, or -1 when the server gives none. */
		default void setTotalBytes(long totalBytes) {
		}

		default void onResult(DownloadResult result) {
		}

		/** A failure message with a negative STATUS_ code. */
		default void onStatus(String message, int code) {
		}
	}

	/** Thrown when the server answers, but with an error status or a refused content type. */
	static final class RefusedException extends IOException {
		RefusedException(String message) {
			super(message);
		}
	}

	private Downloader() {
	}

	/**
	 * Downloads fromUri to toFile, sending acceptHeader when given and refusing a content type in
	 * unacceptableMimeTypes. A download stopped by the listener or failed leaves no file behind.
	 */
	static void download(String fromUri, File toFile, String acceptHeader,
						 Collection<String> unacceptableMimeTypes, DownloadListener listener)
			throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
		try {
			if (acceptHeader != null) {
				connection.setRequestProperty("Accept", acceptHeader);
			}
			int responseCode = connection.getResponseCode();
			if (responseCode < 200 || responseCode >= 300) {
				throw new RefusedException(fromUri + ": HTTP " + responseCode + " "
						+ connection.getResponseMessage());
			}
			String contentType = connection.getContentType();
			if (contentType != null && unacceptableMimeTypes != null) {
				String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
				if (unacceptableMimeTypes.contains(mimeType)) {
					throw new RefusedException(fromUri + ": refused content type " + mimeType);
				}
			}
			listener.setTotalBytes(connection.getContentLength());
			copy(connection.getInputStream(), toFile, listener);
		} finally {
			connection.disconnect();
		}
	}

	private static void copy(InputStream in, File toFile, DownloadListener listener)
			throws IOException {
		boolean complete = false;
		try (InputStream input = in; OutputStream out = new FileOutputStream(toFile)) {
			int chunkSize = Math.max(1, listener.getChunkSize());
			byte[] buffer = new byte[BUFFER_SIZE];
			long total = 0;
			long reported = 0;
			int read;
			while ((read = input.read(buffer)) != -1) {
				out.write(buffer, 0, read);
				total += read;
				if (total - reported >= chunkSize) {
					reported = total;
					if (listener.onProgress(total)) {
						return;
					}
				}
			}
			// The last, partial chunk is reported too, and may still stop the download.
			complete = total == reported || !listener.onProgress(total);
		} finally {
			if (!complete) {
				toFile.delete();
			}
		}
	}

	/**
	 * Downloads on a thread of its own. Failures reach the listener's onStatus with a STATUS_
	 * code; onResult always ends the download, with the file and whether it was written.
	 */
	static void start(final String fromUri, final File toFile, final String acceptHeader,
					  final Collection<String> unacceptableMimeTypes,
					  final DownloadListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean success = false;
				if (fromUri == null || toFile == null) {
					listener.onStatus("No URL or file", STATUS_INVALID_PARAMETERS);
				} else {
					try {
						download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, listener);
						success = toFile.exists();
					} catch (RefusedException e) {
						listener.onStatus(e.getMessage(), STATUS_REFUSED);
					} catch (IOException e) {
						listener.onStatus(e.getMessage(), STATUS_IO_ERROR);
					}
				}
				listener.onResult(new DownloadResult(toFile, success));
			}
		}, "Downloader").start();
	}
}
