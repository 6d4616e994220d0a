package com.dorsatro.qasidah.nasidaria;

/**
 * One track of a playlist.
 */
final class AudioItem {
	final String title;
	final String url;
	final String description;
	final String type;
	/** The local file once the track is cached, else null. */
	volatile String path;

	AudioItem(String title, String url, String description, String type) {
		this.title = title;
		this.url = url;
		this.description = description;
		this.type = type;
	}
}
