/*
 * Error path of Audio540551's track info lookup: it closes dialog 3 and tells the user, by a long
 * toast, that the track info could not be fetched.
 */
package com.mivorio.dev842139.app982151;

import android.widget.Toast;

final class Audio540551_TrackInfoErrorRunnable
  implements Runnable
{
  final Audio540551 audio;

  Audio540551_TrackInfoErrorRunnable(Audio540551 audio)
  {
    this.audio = audio;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    // Dialog 3 is removed first so it does not stay on screen behind the toast.
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
