package com.mivorio.dev842139.app982151;

final class Audio540483$17 implements TrackInfoCallback {
	final Audio540483 outer;
	final AudioItem audioItem;

	Audio540483$17(final Audio540483 audio540483, final AudioItem audioItem) {
		outer = audio540483;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo info) {
		// Closes dialog 3 and ends the lookup before dialog 2 opens. Null info clears the lookup
		// fields but keeps the item's title and description.
		outer.removeDialog(3);
		outer.stopTrackInfoLookup();
		outer.infoItemTitle = audioItem.title;
		if (info != null) {
			outer.infoArtist = info.artist;
			outer.infoTitle = info.title;
			outer.infoAlbum = info.album;
		} else {
			outer.infoArtist = "";
			outer.infoTitle = "";
			outer.infoAlbum = "";
		}
		outer.infoExtra = "";
		outer.infoItemDescription = audioItem.description;
		outer.applyTrackInfo();
		outer.showingTrackInfo = true;
		outer.prepareTrackInfoDialog();
		outer.showDialog(2);
	}
}
