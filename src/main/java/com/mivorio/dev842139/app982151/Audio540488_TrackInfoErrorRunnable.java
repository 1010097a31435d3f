/*
 * Ends a failed track info lookup for Audio540488: dialog 3 is removed and a long toast reports
 * that the track info could not be read.
 */
package com.mivorio.dev842139.app982151;

import android.widget.Toast;

final class Audio540488_TrackInfoErrorRunnable implements Runnable {
    final Audio540488 audio;

    Audio540488_TrackInfoErrorRunnable(Audio540488 audio540488) {
        this.audio = audio540488;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        // Removes dialog 3 first.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
