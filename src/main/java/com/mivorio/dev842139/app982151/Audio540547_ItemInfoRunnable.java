/*
 * Fills Audio540547's track info fields from the AudioItem alone and then opens dialog 2, without
 * using any looked-up track data. Artist, album, year and Shoutcast are blanked so that no values
 * from an earlier lookup remain.
 */
package com.mivorio.dev842139.app982151;

final class Audio540547_ItemInfoRunnable implements Runnable {

    final Audio540547 audio;
    final AudioItem item;

    Audio540547_ItemInfoRunnable(Audio540547 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.endTrackInfoLookup();
        // The dialog is reset before the fields are filled here, while the callback resets it
        // after setting infoReady.
        audio.resetTrackInfoDialog();
        audio.infoTitle = item.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoYear = "";
        audio.infoShoutcast = "";
        audio.infoDescription = item.description;
        // infoReady is set only after every field has been written, just before dialog 2 is shown.
        audio.infoReady = true;
        audio.showDialog(2);
    }
}
