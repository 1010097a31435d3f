package com.mivorio.dev842139.app982151;

import android.widget.Toast;

final class Audio540488$19 implements Runnable {
    final /* synthetic */ Audio540488 this$0;

    Audio540488$19(Audio540488 audio540488) {
        this.this$0 = audio540488;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Removes dialog 3 first. A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
