/*
 * Copies the result of a tag lookup for one AudioItem into Audio540483's track info fields, then
 * opens dialog 2. Title and description always come from the item. Artist, year and album come
 * from the TrackInfo when there is one.
 */
package com.mivorio.dev842139.app982151;

final class Audio540483_TrackInfoCallback implements TrackInfoCallback {
	final Audio540483 outer;
	final AudioItem audioItem;

	Audio540483_TrackInfoCallback(final Audio540483 audio540483, final AudioItem audioItem) {
		outer = audio540483;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo info) {
		// Closes dialog 3 and ends the lookup before dialog 2 opens. Null info clears the lookup
		// fields but keeps the item's title and description.
		outer.removeDialog(3);
		outer.endTrackInfoLookup();
		outer.trackInfoTitle = audioItem.title;
		if (info != null) {
			outer.trackInfoArtist = info.artist;
			outer.trackInfoYear = info.year;
			outer.trackInfoAlbum = info.album;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoYear = "";
			outer.trackInfoAlbum = "";
		}
		// The stream status text is blanked, so nothing from an earlier stream lookup stays in the
		// shared field.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = audioItem.description;
		outer.showingTrackInfo = true;
		outer.resetTrackInfoDialog();
		outer.showDialog(2);
	}
}
