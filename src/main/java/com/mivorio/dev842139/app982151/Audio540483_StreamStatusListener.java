/*
 * Hands the outcome of a stream status lookup for one AudioItem back to Audio540483. A status is
 * passed to showTrackInfo together with the item. A failure can record the failing address in
 * lastBadUri.
 */
package com.mivorio.dev842139.app982151;

final class Audio540483_StreamStatusListener implements AudioLoadCallbacks.AudioLoadListener {
	final Audio540483 outer;
	final AudioItem audioItem;

	Audio540483_StreamStatusListener(final Audio540483 audio540483, final AudioItem audioItem) {
		outer = audio540483;
		this.audioItem = audioItem;
	}

	@Override
	public final void onStreamStatus(final StreamStatus status) {
		outer.showTrackInfo(audioItem, status);
	}

	@Override
	public final void onError(final String uri, final int errorCode) {
		// Only codes -3 and -1 record the failing uri. Other errors leave lastBadUri as it
		// was.
		if ((errorCode == AudioLoadCallbacks.ERROR_NOT_STATUS_PAGE) || (errorCode == AudioLoadCallbacks.ERROR_BAD_URL)) {
			outer.lastBadUri = uri;
		}
	}
}
