package com.mivorio.dev842139.app982151;

final class Audio540488$18 implements Runnable {
    final /* synthetic */ Audio540488 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio540488$18(Audio540488 audio540488, AudioItem audioItem) {
        this.this$0 = audio540488;
        this.val$item = audioItem;
    }

    /**
     * Fills the same fields as a null lookup result. Only the item's title and description are
     * shown, and artist, album, year and shoutcast are cleared.
     */
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.endTrackInfoLookup();
        this.this$0.resetTrackInfoDialog();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
