package com.mivorio.dev842139.app982151;

final class Audio540488$17 implements TrackInfoCallback {
    final /* synthetic */ Audio540488 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio540488$17(Audio540488 audio540488, AudioItem audioItem) {
        this.this$0 = audio540488;
        this.val$item = audioItem;
    }

    /**
     * Dialog 3 is removed before the info is filled in. A null trackInfo clears artist, album and
     * year to empty strings. Title and description always come from the item.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.endTrackInfoLookup();
        this.this$0.trackInfoTitle = this.val$item.title;
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        // Set before showDialog(2) so the dialog is built with the track info state already on.
        this.this$0.showingTrackInfo = true;
        this.this$0.resetTrackInfoDialog();
        this.this$0.showDialog(2);
    }
}
