/*
 * Binds one AudioItem to outer for a stream status lookup. Both callbacks act only on outer, and
 * the item is fixed at construction, so each lookup needs its own instance.
 */
package com.mivorio.dev842139.app982151;

/**
 * Forwards metadata results and failed status page uris for a single AudioItem to outer.
 */
final class Audio540526_StreamStatusListener implements AudioLoadCallbacks.AudioLoadListener
{
    final Audio540526 outer;
    final AudioItem item;
    
    Audio540526_StreamStatusListener(Audio540526 audio, AudioItem audioitem)
    {
        this.outer = audio;
        this.item = audioitem;
    }
    
    @Override
    public final void onStreamStatus(StreamStatus metadata)
    {
        // The item given at construction goes with every result, whatever item outer is showing
        // now.
        this.outer.handleMetadata(item, metadata);
    }
    
    @Override
    public final void onError(String uri, int errorCode)
    {
        // Only codes -3 and -1 store the uri on outer. Every other code is dropped.
        if (errorCode == AudioLoadCallbacks.ERROR_NOT_STATUS_PAGE || errorCode == AudioLoadCallbacks.ERROR_BAD_URL) {
            this.outer.lastBadUri = uri;
            return;
        } else {
            return;
        }
    }
}
