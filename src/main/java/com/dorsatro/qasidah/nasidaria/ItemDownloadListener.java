package com.dorsatro.qasidah.nasidaria;

/**
 * Passes download events for one item back to its owning player.
 */
final class ItemDownloadListener implements Downloader.DownloadListener {
	final Audioplayer owner;
	final AudioItem item;

	ItemDownloadListener(Audioplayer audioplayer, AudioItem audioitem) {
		owner = audioplayer;
		item = audioitem;
	}

	@Override
	public final void onResult(DownloadResult downloadresult)
	{
		owner.handleDownloadResult(item, downloadresult);
	}

	@Override
	public final void onStatus(String s, int i)
	{
		// Only STATUS_REFUSED and STATUS_IO_ERROR keep the message; other codes are ignored.
		if(i == Downloader.STATUS_REFUSED || i == Downloader.STATUS_IO_ERROR)
			owner.downloadErrorMessage = s;
	}
}
