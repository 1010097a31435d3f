/*
 * Takes the result of one track info lookup and copies it into Audio540547's info fields, then
 * opens dialog 2. Title and description always come from the AudioItem; artist, album and year
 * come from the TrackInfo.
 */
package com.mivorio.dev842139.app982151;

final class Audio540547_TrackInfoCallback implements TrackInfoCallback {

    final Audio540547 audio;
    final AudioItem item;

    Audio540547_TrackInfoCallback(Audio540547 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before the fields are filled. Dialog 2 is shown only after infoReady
        // is set.
        audio.removeDialog(3);
        audio.endTrackInfoLookup();
        audio.infoTitle = item.title;
        if (trackInfo != null){
            audio.infoArtist = trackInfo.artist;
            audio.infoAlbum = trackInfo.album;
            audio.infoYear = trackInfo.year;
        } else {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoYear = "";
        }
        audio.infoShoutcast = "";
        audio.infoDescription = item.description;
        audio.infoReady = true;
        audio.resetTrackInfoDialog();
        audio.showDialog(2);
    }
}
