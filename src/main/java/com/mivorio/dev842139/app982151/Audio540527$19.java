package com.mivorio.dev842139.app982151;

import android.widget.Toast;

final class Audio540527$19 implements java.lang.Runnable {
	final com.mivorio.dev842139.app982151.Audio540527 this$0;

	Audio540527$19(com.mivorio.dev842139.app982151.Audio540527 paramAudio540527) {
		this.this$0 = paramAudio540527;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed first so it does not stay open behind the toast.
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, com.mivorio.dev842139.app982151.R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
