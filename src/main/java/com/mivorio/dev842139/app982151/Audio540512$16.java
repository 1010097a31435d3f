package com.mivorio.dev842139.app982151;

final class Audio540512$16
  implements AudioLoadCallbacks.AudioLoadListener
{
  final Audio540512 activity;
  final AudioItem item;

  Audio540512$16(Audio540512 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onStreamStatus(StreamStatus paramStreamStatus)
  {
    this.activity.showTrackInfo(this.item, paramStreamStatus);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only codes -3 and -1 keep the uri in lastHtml. Any other code leaves it unchanged.
    if ((paramInt == -3) || (paramInt == -1))
    {
      this.activity.lastHtml = paramString;
    }
  }
}
