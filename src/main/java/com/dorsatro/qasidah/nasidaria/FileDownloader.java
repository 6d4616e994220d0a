/*
 * Downloads one file per queued intent on the IntentService worker thread and reports each stage
 * through local broadcasts that carry the request's extras back to listeners. onHandleIntent reads
 * the source URI, target path, accept header, rejected MIME types and overwrite flag. downloadFile
 * then resolves a directory target to a file name, holds a Wi-Fi lock and calls
 * Downloader.download with a ProgressListener that sends progress broadcasts. A cancel intent is
 * acted on in onStartCommand, on the main thread, by setting the volatile cancelled flags that the
 * worker and the listener read; onDestroy sets the same flags.
 */
package com.dorsatro.qasidah.nasidaria;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An {@link IntentService} subclass for handling asynchronous file download tasks.
 */
public class FileDownloader extends IntentService {
	/**
	 * Timestamp from intent.extras
	 *
	 * @see android.content.Intent
	 */
	public static final String TIMESTAMP = "com.dorsatro.qasidah.nasidaria.extra.TIMESTAMP";

	private static final String EXTRA_FROM_URI = "com.dorsatro.qasidah.nasidaria.extra.FROM_URI";
	private static final String EXTRA_TO_PATH = "com.dorsatro.qasidah.nasidaria.extra.TO_PATH";
	private static final String EXTRA_ACCEPT_HEADER = "com.dorsatro.qasidah.nasidaria.extra.ACCEPT_HEADER";
	private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.dorsatro.qasidah.nasidaria.extra.UNACCEPTABLE_MIME_TYPES";
	private static final String EXTRA_OVERWRITE = "com.dorsatro.qasidah.nasidaria.extra.OVERWRITE";

	public static final String BROADCAST_FILE_DOWNLOADED = "com.dorsatro.qasidah.nasidaria.FileDownloader.broadcast.DOWNLOADED";
	public static final String BROADCAST_DOWNLOADING = "com.dorsatro.qasidah.nasidaria.FileDownloader.broadcast.DOWNLOADING";
	public static final String BROADCAST_PROGRESS = "com.dorsatro.qasidah.nasidaria.FileDownloader.broadcast.PROGRESS";
	public static final String BROADCAST_ERROR = "com.dorsatro.qasidah.nasidaria.FileDownloader.broadcast.ERROR";
	public static final String BROADCAST_CANCELLED = "com.dorsatro.qasidah.nasidaria.FileDownloader.broadcast.CANCELLED";
	private static final String EXTRA_ERROR_MESSAGE = "com.dorsatro.qasidah.nasidaria.extra.ERROR_MESSAGE";
	public static final String EXTRA_PROGRESS_BYTES = "com.dorsatro.qasidah.nasidaria.extra.PROGRESS_BYTES";
	public static final String EXTRA_TOTAL_BYTES = "com.dorsatro.qasidah.nasidaria.extra.TOTAL_BYTES";

	private static final String ACTION_CANCEL_DOWNLOADS = "com.dorsatro.qasidah.nasidaria.FileDownloader.action.CANCEL";
	protected static final double PROGRESS_PUBLISH_STEP_PERCENT = 0.05; // 5% of total (0.01 = 1%)

	LocalBroadcastManager broadcastManager;

	/**
	 * These three are volatile because the worker thread writes fromUri and timestamp and reads
	 * cancelled, while onStartCommand reads and writes them on the main thread.
	 */
	private volatile boolean cancelled;
	private volatile String fromUri;
	private volatile long timestamp;

	volatile ProgressListener progressListener;

	/**
	 * One listener is made per download and holds a copy of the request intent, so every progress
	 * broadcast carries the same extras as the other broadcasts for that request.
	 */
	final class ProgressListener implements Downloader.DownloadListener {
		private String fromUri;
		private long totalBytes;
		volatile boolean cancelled;
		private Intent requestIntent;

		ProgressListener(String fromUri, Intent requestIntent) {
			this.fromUri = fromUri;
			this.requestIntent = requestIntent;
		}

		@Override
		public final boolean onProgress(long progressBytes) {
			// Once cancelled, no more progress is broadcast and true is returned; otherwise the
			// flag is read again after the broadcast, so a cancel that arrives during it is still
			// reported to Downloader.
			if (!cancelled) {
				FileDownloader.this.sendProgressBroadcast(this.fromUri, progressBytes, totalBytes,
						this.requestIntent);
				return cancelled;
			} else {
				return true;
			}
		}

		@Override
		public final int getChunkSize() {
			// Chunk size is 5% of the total but never under 2 MiB, e.g. 100 MiB total gives 5 MiB,
			// 10 MiB total gives 512 KiB, raised to 2 MiB, and an unset total of 0 also gives 2
			// MiB.
			return (int) Math.max(totalBytes * PROGRESS_PUBLISH_STEP_PERCENT, 2 * 1024 * 1024);
		}

		@Override
		public final void setTotalBytes(long totalBytes) {
			this.totalBytes = totalBytes;
		}
	}

	public FileDownloader() {
		super("FileDownloader");
	}

	private File downloadFile(String fromUri, String toPath, String acceptHeader,
							  Collection<String> unacceptableMimeTypes, boolean overwrite,
							  Intent intent) {
		// With a null URI or path, null is returned, so onHandleIntent sends no downloaded
		// broadcast.
		if (fromUri == null || toPath == null) {
			return null;
		}
		File toFile = new File(toPath);
		// When the target is an existing directory, the file name is guessed from the URL alone; a
		// null guess throws IllegalArgumentException, which is not caught here or in
		// onHandleIntent.
		if (toFile.isDirectory()) {
			String filename = URLUtil.guessFileName(fromUri, null, null);
			if (filename == null) {
				throw new IllegalArgumentException(getString(
						R.string.unable_to_determine_filename));
			} else {
				toFile = new File(toFile, filename);
			}
		}
		// An existing file is returned without any network access when overwrite is false, and the
		// caller still reports it as downloaded.
		if (!overwrite && toFile.exists()) {
			return toFile;
		}
		WifiManager wifiManager = (WifiManager)
				getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		// A full-mode Wi-Fi lock keeps the radio on for the download; if acquire throws
		// UnsupportedOperationException, the download goes ahead without the lock.
		WifiManager.WifiLock lock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
		try {
			if (lock != null) {
				// Not reference counted: a single release frees the lock
				lock.setReferenceCounted(false);
				try {
					lock.acquire();
				} catch (UnsupportedOperationException e) {
					e.printStackTrace();
				}
			}
			String toUri = toFile.getAbsolutePath();
			sendDownloadingMessage(fromUri, toUri, intent);
			// Replaces any listener from an earlier request, so a cancel only reaches the download
			// now running.
			progressListener = new ProgressListener(fromUri, new Intent(intent));
			Downloader.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, progressListener);
			return toFile;
		} catch (IOException e) {
			e.printStackTrace();
			sendErrorBroadcast(fromUri, e.getMessage(), intent);
		} finally {
			// isHeld is checked because acquire may have failed, and the finally block releases
			// the lock on success, on IOException and on any other exception.
			if (lock != null && lock.isHeld()) {
				lock.release();
			}
		}
		return null;
	}

	/**
	 * The request extras are copied first and the URI and path are put afterwards, so they replace
	 * any request extras under the same keys; the other send methods follow this order too.
	 */
	final private void sendDownloadedBroadcast(String fromUri, String toUri, Intent requestIntent) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_FILE_DOWNLOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);

			// Required for callbacks
			if (requestIntent != null) {
				intent.putExtras(requestIntent.getExtras());
			}

			intent.putExtra(EXTRA_FROM_URI, fromUri);
			intent.putExtra(EXTRA_TO_PATH, toUri);

			broadcastManager.sendBroadcast(intent);
	}

	final private void sendProgressBroadcast(String fromUri, long progress, long total,
											 Intent requestIntent) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PROGRESS);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// Required for callbacks
		if (requestIntent != null) {
			intent.putExtras(requestIntent.getExtras());
		}

		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_PROGRESS_BYTES, progress);
		intent.putExtra(EXTRA_TOTAL_BYTES, total);

		broadcastManager.sendBroadcast(intent);
	}

	final private void sendErrorBroadcast(String fromUri, String error, Intent requestIntent) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// Required for callbacks
		if (requestIntent != null) {
			intent.putExtras(requestIntent.getExtras());
		}

		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_ERROR_MESSAGE, error);

		broadcastManager.sendBroadcast(intent);
	}

	final private void sendCancelledBroadcast(String fromUri, Intent requestIntent) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// Required for callbacks
		if (requestIntent != null) {
			intent.putExtras(requestIntent.getExtras());
		}

		intent.putExtra(EXTRA_FROM_URI, fromUri);

		broadcastManager.sendBroadcast(intent);
	}

	private void sendDownloadingMessage(String fromUri, String toUri, Intent requestIntent) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADING);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// Required for callbacks
		if (requestIntent != null) {
			intent.putExtras(requestIntent.getExtras());
		}

		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toUri);

		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Setting both flags stops a download still running on the worker and turns its outcome
		// into a cancelled broadcast.
		cancelled = true;
		if (progressListener != null) {
			progressListener.cancelled = true;
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		File downloadedFile;

		// A cancel request is handled in onStartCommand; the queued copy downloads nothing.
		if (ACTION_CANCEL_DOWNLOADS.equals(intent.getAction())) {
			return;
		}

		fromUri = intent.getStringExtra(EXTRA_FROM_URI);
		// A missing timestamp reads as 0, which the cancel check treats as undefined.
		timestamp = intent.getLongExtra(FileDownloader.TIMESTAMP, 0);
		String toPath = intent.getStringExtra(EXTRA_TO_PATH);
		String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(
				EXTRA_UNACCEPTABLE_MIME_TYPES);
		// overwrite defaults to true when the extra is absent.
		boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
		if (fromUri != null && toPath != null) {
			downloadedFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes,
					overwrite, intent);
		} else {
			// The error broadcast is sent even when fromUri itself is null.
			sendErrorBroadcast(fromUri, getString(R.string.error_invalid_parameters), intent);
			return;
		}
		// Cancellation takes precedence, so a cancelled broadcast is sent instead of a downloaded
		// one even when a file was returned.
		if (cancelled) {
			sendCancelledBroadcast(fromUri, intent);
		} else if (downloadedFile != null) {
			sendDownloadedBroadcast(fromUri, downloadedFile.getAbsolutePath(), intent);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (action != null && action.equals(ACTION_CANCEL_DOWNLOADS)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				long timestamp = intent.getLongExtra(FileDownloader.TIMESTAMP, 0);

				boolean okay = true;

				// If both timestamps are defined, the cancel request must not be older than
				// the current task.
				if (timestamp != 0 && this.timestamp != 0 && timestamp < this.timestamp) {
					okay = false;
				}

				// Cancel if no fromUri is given, or if it matches the current one, unless the
				// request is older than the current task
				if (((fromUri == null) || ((fromUri.length() > 0) && (fromUri.equals(
						this.fromUri)))) && okay) {
					cancelled = true;
					if (progressListener != null) {
						progressListener.cancelled = true;
					}
					// The broadcast names the running task's URI, not the one in the cancel
					// request, which may be null.
					sendCancelledBroadcast(this.fromUri, intent);
					stopSelf();
				}
			}
		}
		// Every intent, including a cancel, is still handed to IntentService, so it is queued and
		// later reaches onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
}
