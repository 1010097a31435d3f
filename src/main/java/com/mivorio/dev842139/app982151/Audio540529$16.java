package com.mivorio.dev842139.app982151;

/**
 * Listener tied to one item; stream info is shown against the item captured when it was created.
 */
final class Audio540529$16 implements AudioLoadCallbacks.AudioLoadListener {

  final Audio540529 this$0;
  final AudioItem val$item;

  Audio540529$16(Audio540529 audio540529, AudioItem audioItem) {
    this$0 = audio540529;
    val$item = audioItem;
  }

  @Override
  public final void onStreamStatus(StreamStatus status) {
    this$0.showTrackInfo(val$item, status);
  }
  
  /**
   * Remembers the stream URL for the error codes -3 and -1.
   */
  @Override
  public final void onError(String streamUrl, int code) {
    // All other error codes are ignored, and lastFailedUrl keeps its previous value.
    if(code == -3  ||  code == -1) {
      this$0.lastFailedUrl = streamUrl;
    }
  }
  
}
