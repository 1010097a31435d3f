/*
 * Error path of Audio540547's track info lookup: it removes dialog 3 and shows a long toast saying
 * the track info could not be fetched.
 */
package com.mivorio.dev842139.app982151;

import android.widget.Toast;

final class Audio540547_TrackInfoErrorRunnable implements Runnable {

    final Audio540547 audio;

    Audio540547_TrackInfoErrorRunnable(Audio540547 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
