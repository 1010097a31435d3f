/*
 * Runnable meant to be posted to a handler when track info cannot be read; it leaves outer's
 * pending lookup state untouched and only cleans up the dialog and tells the user.
 */
package com.mivorio.dev842139.app982151;

import android.widget.Toast;

/**
 * Failure path that only closes dialog 3 and shows a toast.
 */
final class Audio540526_TrackInfoErrorRunnable implements Runnable
{
    final Audio540526 outer;

    Audio540526_TrackInfoErrorRunnable(Audio540526 audio)
    {
        outer = audio;
    }

    @Override
    public final void run()
    {
        // Info fields and infoShown are left as they were.
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
