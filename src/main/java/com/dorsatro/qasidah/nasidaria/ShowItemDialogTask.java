/*
 * Runnable that closes the progress dialog, updates the controls, and opens the track-info dialog
 * for one item with only its title and URL set. Unlike the info callback, it updates the controls
 * before filling the fields.
 */
package com.dorsatro.qasidah.nasidaria;

final class ShowItemDialogTask
	implements Runnable
{
	
	ShowItemDialogTask(Audioplayer audioplayer, AudioItem audioitem) {
		owner = audioplayer;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(Audioplayer.DIALOG_PROGRESS);
		owner.hideProgress();
		owner.updateControls();
		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackGenre = "";
		owner.trackComment = "";
		owner.trackUrl = item.url;
		owner.refreshTrackInfo();
		owner.trackInfoReady = true;
		owner.showDialog(Audioplayer.DIALOG_TRACK_INFO);
	}

	private final Audioplayer owner;
	private final AudioItem item;
}
