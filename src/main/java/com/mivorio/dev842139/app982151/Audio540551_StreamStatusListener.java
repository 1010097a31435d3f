/*
 * Listener for one AudioItem's stream status load on Audio540551. A status is passed to
 * showTrackInfo together with the item, and some errors store the failing uri in lastBadUri.
 */
package com.mivorio.dev842139.app982151;

final class Audio540551_StreamStatusListener
  implements AudioLoadCallbacks.AudioLoadListener
{
  final Audio540551 audio;
  final AudioItem item;

  Audio540551_StreamStatusListener(Audio540551 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onStreamStatus(StreamStatus result)
  {
    this.audio.showTrackInfo(this.item, result);
  }

  @Override
  public final void onError(String uri, int code)
  {
    // Only codes -3 and -1 keep the uri. Every other code is ignored.
    if ((code == AudioLoadCallbacks.ERROR_NOT_STATUS_PAGE) || (code == AudioLoadCallbacks.ERROR_BAD_URL))
      this.audio.lastBadUri = uri;
  }
}
