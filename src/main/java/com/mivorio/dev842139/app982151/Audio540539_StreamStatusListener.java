/*
 * Listener created for a single item: onStreamStatus forwards the status with that item to
 * showTrackInfo on the audio object, and onError stores the failing URL only for
 * ERROR_NOT_STATUS_PAGE and ERROR_BAD_URL.
 */
package com.mivorio.dev842139.app982151;

/**
 * Passes a loaded item on to the track info display and remembers the URL of certain failed loads.
 */
class Audio540539_StreamStatusListener implements AudioLoadCallbacks.AudioLoadListener
{
    final AudioItem item;
    final Audio540539 audio;

    Audio540539_StreamStatusListener(Audio540539 audio, AudioItem item)
    {
        super();
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onStreamStatus(StreamStatus result)
    {
        audio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String audioUrl, int errorCode)
    {
        // Only error codes -3 and -1 record the URL in lastBadUri; every other code is ignored.
        if ((errorCode != AudioLoadCallbacks.ERROR_NOT_STATUS_PAGE) &&
                (errorCode != AudioLoadCallbacks.ERROR_BAD_URL))
        {
            return;
        }
        // A qualifying failure overwrites any earlier value, so only the most recent one is kept.
        audio.lastBadUri = audioUrl;
    }
}
