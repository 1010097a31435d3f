/*
 * Completion callback for one item's track info lookup: it removes dialog 3, ends the lookup,
 * takes title and description from the item and artist, album and year from the result, then
 * resets and shows dialog 2.
 */
package com.mivorio.dev842139.app982151;

final class Audio540527_TrackInfoCallback implements TrackInfoCallback {
	final Audio540527 audio;
	final AudioItem track;

	Audio540527_TrackInfoCallback(Audio540527 audio, AudioItem track) {
		this.audio = audio;
		this.track = track;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.audio.removeDialog(3);
		this.audio.endTrackInfoLookup();
		this.audio.trackTitle = this.track.title;
		// A null result blanks the three lookup fields.
		if (trackInfo != null) {
			this.audio.trackArtist = trackInfo.artist;
			this.audio.trackAlbum = trackInfo.album;
			this.audio.trackYear = trackInfo.year;
		} else {
			this.audio.trackArtist = "";
			this.audio.trackAlbum = "";
			this.audio.trackYear = "";
		}
		this.audio.trackShoutcast = "";
		this.audio.trackDescription = this.track.description;
		this.audio.trackInfoShown = true;
		this.audio.resetTrackInfoDialog();
		this.audio.showDialog(2);
	}

}
