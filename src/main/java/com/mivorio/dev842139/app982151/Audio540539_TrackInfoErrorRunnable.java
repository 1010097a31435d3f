/*
 * Runnable posted when track info cannot be produced; the audio object is both the owner of dialog
 * 3 and the Context handed to Toast.makeText for the unable_to_get_track_info message.
 */
package com.mivorio.dev842139.app982151;

import android.widget.Toast;

class Audio540539_TrackInfoErrorRunnable
        implements Runnable
{
    final Audio540539 audio;

    Audio540539_TrackInfoErrorRunnable(Audio540539 audio)
    {
        super();
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        // Removes dialog 3 first, then shows the error as a long toast.
        Toast.makeText(
                audio,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG
        ).show();
    }

}
