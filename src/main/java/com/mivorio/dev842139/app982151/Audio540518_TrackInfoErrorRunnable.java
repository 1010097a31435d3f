/*
 * Runs when a track info lookup fails: dialog 3 is taken down and a long toast reports that the
 * track info could not be read.
 */
package com.mivorio.dev842139.app982151;

import android.widget.Toast;

final class Audio540518_TrackInfoErrorRunnable implements Runnable {
	final Audio540518 activity;

	Audio540518_TrackInfoErrorRunnable(Audio540518 audio540518) {
		this.activity = audio540518;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		// Removes dialog 3 and reports failure.
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}
}
