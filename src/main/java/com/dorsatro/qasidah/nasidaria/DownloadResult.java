package com.dorsatro.qasidah.nasidaria;

import java.io.File;

/**
 * The outcome of a download started with {@link Downloader#start}: the target file, and whether
 * it was written.
 */
final class DownloadResult {
	final File file;
	final boolean success;

	DownloadResult(File file, boolean success) {
		this.file = file;
		this.success = success;
	}
}
