/*
 * Fallback for Audio540488 when no tags are available. It removes dialog 3, ends the pending
 * lookup and resets the dialog's scroll. It then opens dialog 2 showing only the item's title and
 * description. The activity and the item are fixed at construction.
 */
package com.mivorio.dev842139.app982151;

final class Audio540488_ItemInfoRunnable implements Runnable {
    final Audio540488 audio;
    final AudioItem item;

    Audio540488_ItemInfoRunnable(Audio540488 audio540488, AudioItem audioItem) {
        this.audio = audio540488;
        this.item = audioItem;
    }

    /**
     * Fills the same fields as a null lookup result. Only the item's title and description are
     * shown, and artist, album, year and shoutcast are cleared.
     */
    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.endTrackInfoLookup();
        this.audio.resetTrackInfoDialog();
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        // showingTrackInfo is set before showDialog(2), in the same order as in
        // Audio540488_TrackInfoCallback.
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
