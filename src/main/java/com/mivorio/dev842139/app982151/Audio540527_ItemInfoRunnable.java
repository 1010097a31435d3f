/*
 * Runnable that removes dialog 3, ends the lookup, resets the dialog and then shows dialog 2 for
 * one item, with title and description taken from the item and artist, album, year and shoutcast
 * left blank.
 */
package com.mivorio.dev842139.app982151;

final class Audio540527_ItemInfoRunnable implements Runnable {
	final Audio540527 audio;
	final AudioItem track;

	Audio540527_ItemInfoRunnable(Audio540527 audio, AudioItem track) {
		this.audio = audio;
		this.track = track;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		this.audio.endTrackInfoLookup();
		this.audio.resetTrackInfoDialog();
		this.audio.trackTitle = this.track.title;
		this.audio.trackArtist = "";
		this.audio.trackAlbum = "";
		this.audio.trackYear = "";
		this.audio.trackShoutcast = "";
		this.audio.trackDescription = this.track.description;
		this.audio.trackInfoShown = true;
		this.audio.showDialog(2);
	}

}
