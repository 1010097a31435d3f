/*
 * Load listener bound to one item: a stream status goes with that item to showTrackInfo, while
 * ERROR_NOT_STATUS_PAGE and ERROR_BAD_URL store the failing uri in lastBadUri and any other error
 * changes nothing.
 */
package com.mivorio.dev842139.app982151;

final class Audio540527_StreamStatusListener implements AudioLoadCallbacks.AudioLoadListener {
	final Audio540527 audio;
	final AudioItem track;

	Audio540527_StreamStatusListener(Audio540527 audio, AudioItem track) {
		this.audio = audio;
		this.track = track;
	}

	@Override
	public final void onStreamStatus(StreamStatus status) {
		this.audio.showTrackInfo(this.track, status);
	}

	@Override
	public final void onError(String uri, int errorCode) {
		if (errorCode == AudioLoadCallbacks.ERROR_NOT_STATUS_PAGE || errorCode == AudioLoadCallbacks.ERROR_BAD_URL) {
			this.audio.lastBadUri = uri;
		}
		
	}

}
