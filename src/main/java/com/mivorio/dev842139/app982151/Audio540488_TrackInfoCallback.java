/*
 * Copies the result of a tag lookup for one AudioItem into Audio540488's track info fields and
 * opens dialog 2. Each call first removes dialog 3 and ends the lookup, then writes every field.
 * Values from an earlier lookup therefore never carry over into the new dialog.
 */
package com.mivorio.dev842139.app982151;

final class Audio540488_TrackInfoCallback implements TrackInfoCallback {
    final Audio540488 audio;
    final AudioItem item;

    Audio540488_TrackInfoCallback(Audio540488 audio540488, AudioItem audioItem) {
        this.audio = audio540488;
        this.item = audioItem;
    }

    /**
     * Dialog 3 is removed before the info is filled in. A null trackInfo clears artist, album and
     * year to empty strings. Title and description always come from the item.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        this.audio.endTrackInfoLookup();
        this.audio.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        // TrackInfo supplies no stream status, so this field is blanked instead of keeping text
        // from an earlier stream lookup.
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        // Set before showDialog(2) so the dialog is built with the track info state already on.
        this.audio.showingTrackInfo = true;
        this.audio.resetTrackInfoDialog();
        this.audio.showDialog(2);
    }
}
