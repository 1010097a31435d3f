/*
 * Fills the activity's track info fields from one AudioItem, keeping only its title and
 * description and blanking artist, album, year and stream status, then shows dialog 2. Dialog 3 is
 * removed and the pending lookup ended first, so the item's own details replace the lookup step.
 */
package com.mivorio.dev842139.app982151;

final class Audio540512_ItemInfoRunnable
  implements Runnable
{
  final Audio540512 activity;
  final AudioItem item;

  Audio540512_ItemInfoRunnable(Audio540512 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // This shows dialog 2 with only the item's title and description. The dialog is reset before
    // the fields are set rather than after.
    this.activity.removeDialog(3);
    this.activity.endTrackInfoLookup();
    this.activity.resetTrackInfoDialog();
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
