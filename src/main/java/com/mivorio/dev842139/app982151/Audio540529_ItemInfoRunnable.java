/*
 * Runnable posted for one item that removes dialog 3, ends the pending lookup, resets the dialog,
 * fills the six track info fields on the audio object, sets showingTrackInfo and then shows dialog
 * 2.
 */
package com.mivorio.dev842139.app982151;

/**
 * Shows the item's own title and description, with every lookup field blank.
 */
final class Audio540529_ItemInfoRunnable implements Runnable {
  /**
   * The item is fixed at construction, so run uses it even if some other item is current by the
   * time it executes.
   */
  final Audio540529 audio;
  final AudioItem item;

  Audio540529_ItemInfoRunnable(Audio540529 audio540529, AudioItem audioItem) {
    audio = audio540529;
    item = audioItem;
  }

 @Override
 public final void run() {
  // Shows the dialog with only the item's own title and description
  audio.removeDialog(3);
  audio.endTrackInfoLookup();
  // Unlike the lookup path, resetTrackInfoDialog runs here before the fields are set.
  audio.resetTrackInfoDialog();
  audio.trackInfoTitle = item.title;
  audio.trackInfoArtist = "";
  audio.trackInfoAlbum = "";
  audio.trackInfoYear = "";
  audio.trackInfoShoutcast = "";
  audio.trackInfoDescription = item.description;
  audio.showingTrackInfo = true;
  audio.showDialog(2);
}
}
