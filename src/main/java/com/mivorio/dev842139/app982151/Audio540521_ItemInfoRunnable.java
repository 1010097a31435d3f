/*
 * Runnable that opens the track info dialog on an Audio540521 for one AudioItem, with no looked-up
 * metadata. When run it removes dialog 3, ends the lookup, resets the dialog, fills the info
 * fields from the item and shows dialog 2. The constructor only stores the two references.
 */
package com.mivorio.dev842139.app982151;

final class Audio540521_ItemInfoRunnable
	implements Runnable
{

	Audio540521_ItemInfoRunnable(Audio540521 audio540521, AudioItem audioitem)
	{
		audio = audio540521;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		// Shows only the item's title and description. The other fields are cleared so earlier
		// track details do not carry over.
		audio.removeDialog(3);
		audio.endTrackInfoLookup();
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

	final Audio540521 audio;
	final AudioItem item;
}
