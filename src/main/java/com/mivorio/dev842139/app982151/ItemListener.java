/*
 * Receives audio load callbacks for one AudioItem and passes the results to Audio540510. A stream
 * status goes to showTrackInfo, and the two listed error kinds record the failing uri.
 */
package com.mivorio.dev842139.app982151;

final class ItemListener implements AudioLoadCallbacks.AudioLoadListener {

    final Audio540510 audio;
    final AudioItem item;
    ItemListener ( Audio540510  audio , AudioItem item ) { this.audio = audio; this.item = item; }

    @Override
    public final void onError(String uri, int status) {

        // Only statuses -1 and -3 keep the uri. All other statuses ignore it.
        switch (status) {
            case AudioLoadCallbacks.ERROR_BAD_URL: case AudioLoadCallbacks.ERROR_NOT_STATUS_PAGE:
                // Overwrites any earlier bad uri.
                audio.lastBadUri = uri;
                break;
        }

    }

    @Override
    public final void onStreamStatus(StreamStatus streamStatus) {
        audio.showTrackInfo(item, streamStatus);
    }

}
