/*
 * Fills the activity's track info fields from a metadata lookup for one AudioItem and shows dialog
 * 2. The item supplies title and description; the lookup supplies artist, album and year when it
 * returned a result.
 */
package com.mivorio.dev842139.app982151;

final class Audio540518_TrackInfoCallback implements TrackInfoCallback {
	final Audio540518 activity;
	final AudioItem item;

	Audio540518_TrackInfoCallback(Audio540518 audio540518, AudioItem item) {
		this.activity = audio540518;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 and the progress indicator are removed before dialog 2 is shown at the end.
		this.activity.removeDialog(3);
		this.activity.endTrackInfoLookup();

		this.activity.trackInfoTitle = this.item.title;
		if (trackInfo != null) {
			this.activity.trackInfoArtist = trackInfo.artist;
			this.activity.trackInfoAlbum = trackInfo.album;
			this.activity.trackInfoYear = trackInfo.year;
		} else {
			// A null trackInfo blanks these fields so values from an earlier track are not shown.
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		// A metadata lookup yields no stream status, so that field is cleared whether or not
		// trackInfo is null.
		this.activity.trackInfoShoutcast = "";

		this.activity.trackInfoDescription = this.item.description;

		this.activity.showingTrackInfo = true;
		// Only the scroll position is reset; the fields set above are shown.
		this.activity.resetTrackInfoDialog();
		this.activity.showDialog(2);
	}
}
