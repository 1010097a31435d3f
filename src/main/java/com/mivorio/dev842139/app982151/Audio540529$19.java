package com.mivorio.dev842139.app982151;

import android.widget.Toast;

/**
 * Runs when track info could not be obtained: removes dialog 3 and shows a long toast.
 */
final class Audio540529$19 implements Runnable {

  final Audio540529 this$0;

    Audio540529$19(Audio540529 audio540529) {
      this$0 = audio540529;
    }
    
		
		   @Override
		   public final void run() {
		    this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
			}
    
			
		}
