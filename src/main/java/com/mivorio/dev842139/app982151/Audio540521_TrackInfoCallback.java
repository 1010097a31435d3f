/*
 * Turns a finished metadata lookup into the track info dialog on an Audio540521. onTrackInfo
 * closes dialog 3, ends the lookup, and copies the item's title and description plus the
 * metadata's artist, album and year into the audio object. It then resets the dialog's scroll and
 * shows dialog 2.
 */
package com.mivorio.dev842139.app982151;

final class Audio540521_TrackInfoCallback implements TrackInfoCallback
{

	Audio540521_TrackInfoCallback(Audio540521 audio540521, AudioItem audioitem)
	{
		audio = audio540521;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		// Title and description come from the item. Artist, album and year come from trackinfo, or
		// empty strings when it is null.
		audio.removeDialog(3);
		audio.endTrackInfoLookup();
		audio.trackInfoTitle = item.title;
		if(trackinfo != null)
		{
			audio.trackInfoArtist = trackinfo.artist;
			audio.trackInfoAlbum = trackinfo.album;
			audio.trackInfoYear = trackinfo.year;
		} else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// Set before dialog 2 is shown.
		audio.showingTrackInfo = true;
		// The scroll reset comes after the fields are filled and before showDialog. The item
		// runnable resets it before filling, and only the order relative to showDialog matters in
		// either case.
		audio.resetTrackInfoDialog();
		audio.showDialog(2);
	}

	final Audio540521 audio;
	final AudioItem item;
}
