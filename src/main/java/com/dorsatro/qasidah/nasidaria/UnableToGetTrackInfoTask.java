/*
 * Runnable that closes the player's progress dialog and shows a long toast saying the track info
 * could not be fetched.
 */
package com.dorsatro.qasidah.nasidaria;

import android.widget.Toast;

final class UnableToGetTrackInfoTask implements Runnable {

	@Override
	public final void run()
	{
		owner.removeDialog(Audioplayer.DIALOG_PROGRESS);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	UnableToGetTrackInfoTask(Audioplayer audioplayer)
	{
		owner = audioplayer;
	}

	private final Audioplayer owner;
}
