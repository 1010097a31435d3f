/*
 * Hands a stream status load's outcome for one AudioItem back to the activity. A status is shown
 * through showTrackInfo, and an error with one of the two codes below is remembered in lastBadUri.
 */
package com.mivorio.dev842139.app982151;

final class Audio540518_StreamStatusListener implements AudioLoadCallbacks.AudioLoadListener {
	final Audio540518 activity;
	final AudioItem item;

	Audio540518_StreamStatusListener(Audio540518 audio540518, AudioItem item) {
		this.activity = audio540518;
		this.item = item;
	}

	@Override
	public final void onStreamStatus(StreamStatus status) {
		this.activity.showTrackInfo(this.item, status);
	}

	@Override
	public final void onError(String uri, int errorCode) {
		// Only the codes -3 and -1 keep the uri in lastBadUri; other codes are ignored.
		if (errorCode == AudioLoadCallbacks.ERROR_NOT_STATUS_PAGE
				|| errorCode == AudioLoadCallbacks.ERROR_BAD_URL) {
			this.activity.lastBadUri = uri;
		}
	}
}
