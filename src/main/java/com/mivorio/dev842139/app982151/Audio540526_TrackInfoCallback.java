/*
 * Callback that loads one AudioItem's track info into outer's info fields and then shows dialog 2.
 * Title and description always come from the item; only artist, album and year come from the
 * TrackInfo.
 */
package com.mivorio.dev842139.app982151;

final class Audio540526_TrackInfoCallback implements TrackInfoCallback
{
    final Audio540526 outer;
    final AudioItem item;

    Audio540526_TrackInfoCallback(Audio540526 audio, AudioItem audioitem)
    {
        outer = audio;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        // Dismisses dialog 3 and clears the pending request before filling the fields, so a second
        // callback finds no request.
        outer.removeDialog(3);
        outer.endTrackInfoLookup();
        outer.infoTitle = item.title;
        // Example: info with artist Band sets infoArtist to Band, while a null info sets all three
        // to empty strings, so no earlier item's value stays.
        if (info != null) {
            outer.infoArtist = info.artist;
            outer.infoAlbum = info.album;
            outer.infoYear = info.year;
        } else {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoYear = "";
        }

        // This path carries no stream status, so the shoutcast field is always blanked.
        outer.infoShoutcast = "";
        outer.infoDescription = item.description;
        // Fields are updated before showDialog(2) so the dialog opens with this item's values.
        outer.infoShown = true;
        outer.resetTrackInfoDialog();
        outer.showDialog(2);
    }
}
