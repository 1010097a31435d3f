/*
 * Forwards the outcome of a stream status load to an Audio540521. A status goes to showTrackInfo
 * together with the stored item. An error at most records its uri in lastBadUri and has no other
 * effect.
 */
package com.mivorio.dev842139.app982151;

/**
 * Bound to one item; results are passed on together with that item.
 */
final class Audio540521_StreamStatusListener implements AudioLoadCallbacks.AudioLoadListener
{

	Audio540521_StreamStatusListener(Audio540521 audio540521, AudioItem audioitem)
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
	public final void onError(String uri, int errorCode)
	{
		// Only codes -3 and -1 keep the uri; other errors are dropped.
		if(errorCode == AudioLoadCallbacks.ERROR_NOT_STATUS_PAGE || errorCode == AudioLoadCallbacks.ERROR_BAD_URL)
			audio.lastBadUri = uri;
	}

	final Audio540521 audio;
	final AudioItem item;
}
