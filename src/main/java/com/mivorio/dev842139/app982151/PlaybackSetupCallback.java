/*
 * Fills Audio540510's track info fields for one item from a TrackInfo lookup result, ends the
 * lookup, resets the dialog and shows dialog 2 after removing dialog 3.
 */
package com.mivorio.dev842139.app982151;

final class PlaybackSetupCallback implements TrackInfoCallback {

    final Audio540510 audio;
    final AudioItem item;
    PlaybackSetupCallback(Audio540510 audio , AudioItem item ) { this.audio = audio; this.item = item; }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        audio.removeDialog( 3 );
        audio.endTrackInfoLookup();
        audio.trackInfoTitle = item.title;
        if (info != null) {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum =info.album;
            audio.trackInfoYear = info.year;
        }
        else {
            // A null result blanks artist, album and year, so values from an earlier item are not
            // left showing.
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }

        audio.trackInfoShoutcast = "";

        audio.trackInfoDescription = item.description;
        audio.showingTrackInfo = true;
        audio.resetTrackInfoDialog();
        audio.showDialog( 2 );

    }
}
