package com.mivorio.dev842139.app982151;

/**
 * Forwards metadata results and error messages for a single AudioItem to outer.
 */
final class Audio540526$16 implements AudioLoadCallbacks.AudioLoadListener
{
    final Audio540526 outer;
    final AudioItem item;
    
    Audio540526$16(Audio540526 audio, AudioItem audioitem)
    {
        this.outer = audio;
        this.item = audioitem;
    }
    
    @Override
    public final void onStreamStatus(StreamStatus metadata)
    {
        this.outer.handleMetadata(item, metadata);
    }
    
    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 store the message on outer. Every other code is dropped.
        if (i == -3 || i == -1) {
            this.outer.errorMessage = s;
            return;
        } else {
            return;
        }
    }
}
