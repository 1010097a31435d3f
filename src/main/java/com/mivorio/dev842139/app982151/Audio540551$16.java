package com.mivorio.dev842139.app982151;

final class Audio540551$16
  implements AudioLoadCallbacks.AudioLoadListener
{
  final Audio540551 audio;
  final AudioItem item;

  Audio540551$16(Audio540551 audio, AudioItem item)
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
  public final void onError(String html, int code)
  {
    // Only codes -3 and -1 keep the HTML. Every other code is ignored.
    if ((code == -3) || (code == -1))
      this.audio.lastBadHtml = html;
  }
}
