package com.mivorio.dev842139.app982151;

/**
 * Bound to one item; results are passed on together with that item.
 */
final class Audio540521$16 implements AudioLoadCallbacks.AudioLoadListener
{

	Audio540521$16(Audio540521 audio540521, AudioItem audioitem)
	{
		audio = audio540521;
		item = audioitem;
	}

	@Override
	public final void onStreamStatus(StreamStatus streamstatus)
	{
		audio.showTrackInfo(item, streamstatus);
	}

	@Override
	public final void onError(String s, int i)
	{
		// Only codes -3 and -1 keep the error string; other errors are dropped.
		if(i == -3 || i == -1)
			audio.lastBadHtml = s;
	}

	final Audio540521 audio;
	final AudioItem item;
}
