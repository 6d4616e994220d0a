/*
 * Receives track info for one audio item and fills the player's track fields from it. It then
 * marks the info ready, updates the controls and opens the track-info dialog.
 */
package com.dorsatro.qasidah.nasidaria;

final class ItemTrackInfoCallback implements TrackInfoCallback
{

	final AudioItem item;

	ItemTrackInfoCallback(Audioplayer audioplayer, AudioItem audioitem)
	{
		owner = audioplayer;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		owner.removeDialog(Audioplayer.DIALOG_PROGRESS);
		owner.hideProgress();
		owner.trackTitle = item.title;
		// A null result still opens the dialog, with only the item's title and URL filled in and
		// the other fields cleared.
		if(trackinfo != null)
		{
			owner.trackArtist = trackinfo.artist;
			owner.trackAlbum = trackinfo.album;
			owner.trackGenre = trackinfo.genre;
		} else
		{
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackGenre = "";
		}
		owner.trackComment = "";
		owner.trackUrl = item.url;
		owner.refreshTrackInfo();
		owner.trackInfoReady = true;
		owner.updateControls();
		owner.showDialog(Audioplayer.DIALOG_TRACK_INFO);
	}

	private final Audioplayer owner;
}
