/*
 * Copies the result of a metadata lookup for one AudioItem into the activity's track info fields
 * and shows dialog 2. Title and description always come from the item. Artist, album and year come
 * from the lookup when it returned something.
 */
package com.mivorio.dev842139.app982151;

final class Audio540512_TrackInfoCallback
  implements TrackInfoCallback
{
  final Audio540512 activity;
  final AudioItem item;

  Audio540512_TrackInfoCallback(Audio540512 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Dialog 3 and the loading indicator are cleared before the fields are filled and dialog 2 is
    // shown.
    this.activity.removeDialog(3);
    this.activity.endTrackInfoLookup();
    this.activity.trackInfoTitle = this.item.title;
    if (trackInfo != null)
    {
      this.activity.trackInfoArtist = trackInfo.artist;
      this.activity.trackInfoAlbum = trackInfo.album;
      this.activity.trackInfoYear = trackInfo.year;
    }
    else
    {
      // Without track info, artist, album and year are blanked so values from an earlier track are
      // not shown.
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    // The shoutcast field is always blank on this path.
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.showingTrackInfo = true;
    // Here the scroll reset comes after the fields are set, while the item info runnable resets
    // first; either way it runs before showDialog.
    this.activity.resetTrackInfoDialog();
    this.activity.showDialog(2);
  }
}
