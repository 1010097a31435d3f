/*
 * Passes the outcome of a stream status load for one AudioItem back to the activity. A status goes
 * to showTrackInfo together with the item, and an error records the failing address in lastBadUri,
 * but only for two codes.
 */
package com.mivorio.dev842139.app982151;

final class Audio540512_StreamStatusListener
  implements AudioLoadCallbacks.AudioLoadListener
{
  final Audio540512 activity;
  final AudioItem item;

  Audio540512_StreamStatusListener(Audio540512 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onStreamStatus(StreamStatus status)
  {
    this.activity.showTrackInfo(this.item, status);
  }

  @Override
  public final void onError(String uri, int errorCode)
  {
    // Only codes -3 and -1 keep the uri in lastBadUri. Any other code leaves it unchanged.
    if ((errorCode == AudioLoadCallbacks.ERROR_NOT_STATUS_PAGE) || (errorCode == AudioLoadCallbacks.ERROR_BAD_URL))
    {
      this.activity.lastBadUri = uri;
    }
  }
}
