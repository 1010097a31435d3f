/*
 * Runnable for a failed track info request: it removes dialog 3 and shows unable_to_get_track_info
 * as a long toast, with the audio object serving as the toast's Context.
 */
package com.mivorio.dev842139.app982151;

import android.widget.Toast;

final class Audio540527_TrackInfoErrorRunnable implements Runnable {
	final Audio540527 audio;

	Audio540527_TrackInfoErrorRunnable(Audio540527 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed first so it does not stay open behind the toast.
		this.audio.removeDialog(3);
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
