package com.mivorio.dev842139.app982151;

/**
 * Shows the item's own title and description, with every lookup field blank.
 */
final class Audio540529$18 implements Runnable {
  final Audio540529 this$0;
  final AudioItem val$item;

  Audio540529$18(Audio540529 audio540529, AudioItem audioItem) {
    this$0 = audio540529;
    val$item = audioItem;
  }

 @Override
 public final void run() {
  // Shows the dialog with only the item's own title and description
  this$0.removeDialog(3);
  this$0.endTrackInfoLookup();
  // Unlike the lookup path, resetTrackInfoDialog runs here before the fields are set.
  this$0.resetTrackInfoDialog();
  this$0.trackInfoTitle = val$item.title;
  this$0.trackInfoArtist = "";
  this$0.trackInfoAlbum = "";
  this$0.trackInfoYear = "";
  this$0.trackInfoShoutcast = "";
  this$0.trackInfoDescription = val$item.description;
  this$0.showingTrackInfo = true;
  this$0.showDialog(2);
}
}
