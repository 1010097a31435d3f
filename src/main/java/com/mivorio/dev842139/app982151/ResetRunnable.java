/*
 * Shows an item's title and description with every other detail blank. Unlike
 * PlaybackSetupCallback, it resets the track info dialog before setting the fields rather than
 * after.
 */
package com.mivorio.dev842139.app982151;

final class ResetRunnable implements Runnable {

    final Audio540510 audio;
    final AudioItem item;
    ResetRunnable(Audio540510 audio , AudioItem item ) { this.audio = audio; this.item = item; }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.endTrackInfoLookup();
        audio.resetTrackInfoDialog();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

}
