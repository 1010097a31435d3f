/*
 * Runnable that fills Audio540483's track info fields from an AudioItem alone, with no looked-up
 * tags. It first closes dialog 3, then assigns every field, and only then calls showDialog(2). The
 * activity and the item are fixed at construction.
 */
package com.mivorio.dev842139.app982151;

final class Audio540483_ItemInfoRunnable implements Runnable {
	final Audio540483 outer;
	final AudioItem audioItem;

	Audio540483_ItemInfoRunnable(final Audio540483 audio540483, final AudioItem audioItem) {
		outer = audio540483;
		this.audioItem = audioItem;
	}

	@Override
	public final void run() {
		// Shows dialog 2 with only the item's title and description, and with every lookup field
		// empty.
		outer.removeDialog(3);
		outer.endTrackInfoLookup();
		outer.resetTrackInfoDialog();
		outer.trackInfoTitle = audioItem.title;
		outer.trackInfoArtist = "";
		outer.trackInfoYear = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = audioItem.description;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
