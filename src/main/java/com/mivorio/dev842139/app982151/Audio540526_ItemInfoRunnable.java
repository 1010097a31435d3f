/*
 * Runnable that, when run, closes dialog 3 on outer, ends the pending lookup there and fills
 * outer's info fields for one AudioItem from the item alone, then shows dialog 2.
 */
package com.mivorio.dev842139.app982151;

/**
 * Fallback when no track info is available. It fills the same fields as the callback in
 * Audio540526_TrackInfoCallback, with artist, album and year blank.
 */
final class Audio540526_ItemInfoRunnable implements Runnable
{
    final Audio540526 outer;
    final AudioItem item;

    Audio540526_ItemInfoRunnable(Audio540526 audio, AudioItem audioitem)
    {
        outer = audio;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.endTrackInfoLookup();
        // Here the dialog is reset before infoShown is set to true, unlike the callback in
        // Audio540526_TrackInfoCallback.
        outer.resetTrackInfoDialog();
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoYear = "";
        outer.infoShoutcast = "";
        outer.infoDescription = item.description;
        // infoShown is set only after every field holds this item's values, just before dialog 2
        // is shown.
        outer.infoShown = true;
        outer.showDialog(2);
    }
}
