package com.dorsatro.qasidah.nasidaria;

/**
 * Receives a track's tags, or null when none could be read.
 */
interface TrackInfoCallback {
	void onTrackInfo(TrackInfo trackInfo);
}
