/*
 * Track info callback for Audio540551 that merges the lookup result with the AudioItem. Title and
 * description always come from the item, and artist, album and year come from the TrackInfo when
 * one is present. Dialog 2 then opens with showingTrackInfo set.
 */
package com.mivorio.dev842139.app982151;

final class Audio540551_TrackInfoCallback
  implements TrackInfoCallback
{
  final Audio540551 audio;
  final AudioItem item;

  Audio540551_TrackInfoCallback(Audio540551 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Dialog 3 is removed before dialog 2 is shown, so the two are never open at once.
    this.audio.removeDialog(3);
    // The lookup is ended before any field is written, on both the null and the non-null path.
    this.audio.endTrackInfoLookup();
    this.audio.trackInfoTitle = this.item.title;
    if (trackInfo != null)
    {
      this.audio.trackInfoArtist = trackInfo.artist;
      this.audio.trackInfoAlbum = trackInfo.album;
      this.audio.trackInfoYear = trackInfo.year;
    }
    else
    {
      // The fields are blanked rather than left alone, so a null result does not show the previous
      // track's artist, album or year.
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }
    // The Shoutcast field is always cleared, whether or not track info arrived.
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.showingTrackInfo = true;
    // The dialog is reset only after showingTrackInfo has been set.
    this.audio.resetTrackInfoDialog();
    this.audio.showDialog(2);
  }
}
