package com.mivorio.dev842139.app982151;

/**
 * Fills the track info fields for one item from a lookup result, then shows dialog 2.
 */
final class Audio540529$17 implements TrackInfoCallback {

  final Audio540529 this$0;
  final AudioItem val$item;

  Audio540529$17(Audio540529 audio540529, AudioItem audioItem) {
    this$0 = audio540529;
    val$item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo ti) {
    this$0.removeDialog(3);
    this$0.endTrackInfoLookup();
    // Title and description always come from the item; only artist, album and year come from the
    // lookup.
    this$0.trackInfoTitle = val$item.title;
    // With no result, the fields are cleared so values from an earlier track are not shown.
    if(ti == null) {
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
    } else {
      this$0.trackInfoArtist = ti.artist;
      this$0.trackInfoAlbum = ti.album;
			this$0.trackInfoYear = ti.year;
    }
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$item.description;

    this$0.showingTrackInfo = true;
    this$0.resetTrackInfoDialog();
    // Every field is set before dialog 2 is shown.
    this$0.showDialog(2);
  }
}
