/*
 * Runs when a track info lookup cannot finish: it takes down dialog 3 and shows a long toast
 * saying the track info could not be read.
 */
package com.mivorio.dev842139.app982151;

import android.widget.Toast;

final class Audio540512_TrackInfoErrorRunnable
  implements Runnable
{
  final Audio540512 activity;

  Audio540512_TrackInfoErrorRunnable(Audio540512 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    // Dialog 3 is removed before the toast.
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
