/*
 * Runnable that ends a failed track info request. It removes dialog 3 and shows a long toast with
 * the unable_to_get_track_info message, using the Audio540521 as the toast's context.
 */
package com.mivorio.dev842139.app982151;

import android.widget.Toast;

final class Audio540521_TrackInfoErrorRunnable
	implements Runnable
{

	Audio540521_TrackInfoErrorRunnable(Audio540521 audio540521)
	{
		audio = audio540521;
	}

	@Override
	public final void run()
	{
		// Closes dialog 3 and reports failure instead of showing track info.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio540521 audio;
}
