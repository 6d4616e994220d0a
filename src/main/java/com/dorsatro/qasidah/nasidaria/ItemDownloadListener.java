/*
 * Forwards a downloader's callbacks for one audio item to its player: results go to the player's
 * result handler along with that item, and some status messages are stored on the player.
 */
package com.dorsatro.qasidah.nasidaria;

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
		// The captured item is passed along so the player knows which item this result belongs to.
		owner.handleDownloadResult(item, downloadresult);
	}

	@Override
	public final void onStatus(String message, int code)
	{
		// Only STATUS_REFUSED and STATUS_IO_ERROR keep the message; other codes are ignored.
		if(code == Downloader.STATUS_REFUSED || code == Downloader.STATUS_IO_ERROR)
			owner.downloadErrorMessage = message;
	}
}
