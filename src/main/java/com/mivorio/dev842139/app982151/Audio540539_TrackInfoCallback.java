/*
 * Completion handler for one item's track info lookup. It closes dialog 3 and ends the lookup,
 * takes title and description from the item and artist, album and year from the result, empties
 * the shoutcast field, then sets showingTrackInfo and resets the dialog before showing dialog 2.
 */
package com.mivorio.dev842139.app982151;

/**
 * Fills the track info fields from the lookup result, removes dialog 3 and shows dialog 2.
 */
class Audio540539_TrackInfoCallback
        implements TrackInfoCallback
{
    final AudioItem item;
    final Audio540539 audio;

    Audio540539_TrackInfoCallback(Audio540539 audio, AudioItem item)
    {
        super();
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        audio.removeDialog(3);
        audio.endTrackInfoLookup();
        audio.trackInfoTitle = item.title;

        // A null result still shows the dialog, with artist, album and year left blank.
        if (trackInfo != null)
        {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        }
        else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }

        // Emptied on every result, null or not.
        audio.trackInfoShoutcast = "";

        audio.trackInfoDescription = item.description;

        audio.showingTrackInfo = true;
        audio.resetTrackInfoDialog();
        audio.showDialog(2);
    }

}
