/*
 * Runnable that fills Audio540551's track info fields from the AudioItem alone and opens dialog 2,
 * ending the lookup first.
 */
package com.mivorio.dev842139.app982151;

final class Audio540551_ItemInfoRunnable
  implements Runnable
{
  final Audio540551 audio;
  final AudioItem item;

  Audio540551_ItemInfoRunnable(Audio540551 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // This fallback shows the same dialog with only the item's title and description. Every other
    // field is blanked so no earlier track's values remain.
    this.audio.removeDialog(3);
    this.audio.endTrackInfoLookup();
    // Here the dialog is reset before the fields are written, whereas the callback resets it
    // afterwards.
    this.audio.resetTrackInfoDialog();
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    // showingTrackInfo is set only after all six fields have been written.
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
