/*
 * Passes the result of one AudioItem's stream status load on to Audio540547. A status goes to
 * showTrackInfo together with the item, and some errors store the failing uri in lastBadUri.
 */
package com.mivorio.dev842139.app982151;

final class Audio540547_StreamStatusListener implements AudioLoadCallbacks.AudioLoadListener {

    final Audio540547 audio;
    final AudioItem item;

    Audio540547_StreamStatusListener(Audio540547 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onStreamStatus(StreamStatus status) {
        audio.showTrackInfo(item, status);
    }

    @Override
    public final void onError(String uri, int errorCode) {
        // Only error codes -3 and -1 store the uri; all other codes are ignored.
        if (errorCode == AudioLoadCallbacks.ERROR_NOT_STATUS_PAGE || errorCode == AudioLoadCallbacks.ERROR_BAD_URL)
            audio.lastBadUri = uri;
    }
}
