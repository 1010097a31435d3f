package com.mivorio.dev842139.app982151;

final class Audio540483$18 implements Runnable {
	final Audio540483 outer;
	final AudioItem audioItem;

	Audio540483$18(final Audio540483 audio540483, final AudioItem audioItem) {
		outer = audio540483;
		this.audioItem = audioItem;
	}

	@Override
	public final void run() {
		// Shows dialog 2 with only the item's title and description, and with every lookup field
		// empty.
		outer.removeDialog(3);
		outer.stopTrackInfoLookup();
		outer.prepareTrackInfoDialog();
		outer.infoItemTitle = audioItem.title;
		outer.infoArtist = "";
		outer.infoTitle = "";
		outer.infoAlbum = "";
		outer.infoExtra = "";
		outer.infoItemDescription = audioItem.description;
		outer.applyTrackInfo();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
