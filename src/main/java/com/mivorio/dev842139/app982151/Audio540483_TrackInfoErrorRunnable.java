/*
 * Runnable that ends a failed track info lookup in Audio540483: it removes dialog 3 and shows a
 * long unable_to_get_track_info toast.
 */
package com.mivorio.dev842139.app982151;

import android.widget.Toast;

final class Audio540483_TrackInfoErrorRunnable implements Runnable {
	final Audio540483 outer;

	Audio540483_TrackInfoErrorRunnable(final Audio540483 audio540483) {
		outer = audio540483;
	}

	@Override
	public final void run() {
		// Closes dialog 3 and only shows a toast. Dialog 2 is not opened.
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
