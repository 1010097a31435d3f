/*
 * Receives the result of a stream status load for the item captured at construction: a status is
 * passed with that item to showTrackInfo on the audio object, and certain errors store the failing
 * URL in lastFailedUrl.
 */
package com.mivorio.dev842139.app982151;

/**
 * Listener tied to one item; stream info is shown against the item captured when it was created.
 */
final class Audio540529_StreamStatusListener implements AudioLoadCallbacks.AudioLoadListener {

  final Audio540529 audio;
  final AudioItem item;

  Audio540529_StreamStatusListener(Audio540529 audio540529, AudioItem audioItem) {
    audio = audio540529;
    item = audioItem;
  }

  @Override
  public final void onStreamStatus(StreamStatus status) {
    // The status object is handed on unchanged.
    audio.showTrackInfo(item, status);
  }
  
  /**
   * Remembers the stream URL for the error codes -3 and -1.
   */
  @Override
  public final void onError(String streamUrl, int code) {
    // All other error codes are ignored, and lastFailedUrl keeps its previous value.
    if(code == AudioLoadCallbacks.ERROR_NOT_STATUS_PAGE  ||  code == AudioLoadCallbacks.ERROR_BAD_URL) {
      audio.lastFailedUrl = streamUrl;
    }
  }
  
}
