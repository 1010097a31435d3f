/*
 * Hands the outcome of a stream status lookup for one AudioItem back to Audio540488. A status goes
 * to showTrackInfo together with the item. A failure with one of the two codes below records the
 * address in lastBadUri.
 */
package com.mivorio.dev842139.app982151;

final class Audio540488_StreamStatusListener implements AudioLoadCallbacks.AudioLoadListener {
    final Audio540488 audio;
    final AudioItem item;

    Audio540488_StreamStatusListener(Audio540488 audio540488, AudioItem audioItem) {
        this.audio = audio540488;
        this.item = audioItem;
    }

    @Override
    public final void onStreamStatus(StreamStatus status) {
        this.audio.showTrackInfo(this.item, status);
    }

    @Override
    public final void onError(String streamUrl, int errorCode) {
        // Only these two codes record streamUrl as lastBadUri. Other values leave the last
        // recorded value unchanged.
        if (errorCode == AudioLoadCallbacks.ERROR_NOT_STATUS_PAGE || errorCode == AudioLoadCallbacks.ERROR_BAD_URL) {
            this.audio.lastBadUri = streamUrl;
        }
    }
}
