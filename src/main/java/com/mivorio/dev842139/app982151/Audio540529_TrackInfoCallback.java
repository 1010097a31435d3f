/*
 * Completion callback for one item's track info lookup. It removes dialog 3, ends the lookup,
 * writes the six track info fields on the audio object, sets showingTrackInfo and resets the
 * dialog, then shows dialog 2.
 */
package com.mivorio.dev842139.app982151;

/**
 * Fills the track info fields for one item from a lookup result, then shows dialog 2.
 */
final class Audio540529_TrackInfoCallback implements TrackInfoCallback {

  final Audio540529 audio;
  final AudioItem item;

  Audio540529_TrackInfoCallback(Audio540529 audio540529, AudioItem audioItem) {
    audio = audio540529;
    item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo ti) {
    audio.removeDialog(3);
    audio.endTrackInfoLookup();
    // Title and description always come from the item; only artist, album and year come from the
    // lookup.
    audio.trackInfoTitle = item.title;
    // With no result, the fields are cleared so values from an earlier track are not shown.
    if(ti == null) {
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
    } else {
      audio.trackInfoArtist = ti.artist;
      audio.trackInfoAlbum = ti.album;
			audio.trackInfoYear = ti.year;
    }
    // The shoutcast field is emptied on this path whatever the lookup returned.
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;

    // The flag is raised only after all six fields hold their new values.
    audio.showingTrackInfo = true;
    audio.resetTrackInfoDialog();
    // Every field is set before dialog 2 is shown.
    audio.showDialog(2);
  }
}
