/*
 * Shows dialog 2 for one AudioItem using only its title and description, with artist, album, year
 * and stream status blanked. Dialog 3 is removed and the pending lookup ended before the fields
 * are filled.
 */
package com.mivorio.dev842139.app982151;

final class Audio540518_ItemInfoRunnable implements Runnable {
	final Audio540518 activity;
	final AudioItem item;

	Audio540518_ItemInfoRunnable(Audio540518 audio540518, AudioItem item) {
		this.activity = audio540518;
		this.item = item;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		this.activity.endTrackInfoLookup();

		// Here the state is cleared before the fields are set.
		this.activity.resetTrackInfoDialog();
		this.activity.trackInfoTitle = this.item.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;

		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
