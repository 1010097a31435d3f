/*
 * Runnable bound to one item and its audio object. run removes dialog 3, ends the pending lookup
 * and calls resetTrackInfoDialog before writing the fields from the item alone, then raises
 * showingTrackInfo and shows dialog 2.
 */
package com.mivorio.dev842139.app982151;

/**
 * Shows the track info dialog with only the item's title and description, leaving the looked-up
 * fields blank.
 */
class Audio540539_ItemInfoRunnable
        implements Runnable
{
    final AudioItem item;
    final Audio540539 audio;

    Audio540539_ItemInfoRunnable(Audio540539 audio, AudioItem item)
    {
        super();
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.endTrackInfoLookup();
        audio.resetTrackInfoDialog();

        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // Raised only after every field has its new value.
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

}
