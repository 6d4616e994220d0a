package com.dorsatro.qasidah.nasidaria;

import android.widget.Toast;

final class UnableToGetTrackInfoTask implements Runnable {

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		// Duration 1 equals Toast.LENGTH_LONG.
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}

	UnableToGetTrackInfoTask(Audioplayer audioplayer)
	{
		owner = audioplayer;
	}

	private final Audioplayer owner;
}
