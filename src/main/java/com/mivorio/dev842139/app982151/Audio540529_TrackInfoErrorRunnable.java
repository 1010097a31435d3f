/*
 * Error path of a track info request: posted as a Runnable, it takes down dialog 3 and shows
 * unable_to_get_track_info for a long duration, using the audio object as Context.
 */
package com.mivorio.dev842139.app982151;

import android.widget.Toast;

/**
 * Runs when track info could not be obtained: removes dialog 3 and shows a long toast.
 */
final class Audio540529_TrackInfoErrorRunnable implements Runnable {

  final Audio540529 audio;

    Audio540529_TrackInfoErrorRunnable(Audio540529 audio540529) {
      audio = audio540529;
    }
    
		
		   @Override
		   public final void run() {
		    audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
			}
    
			
		}
